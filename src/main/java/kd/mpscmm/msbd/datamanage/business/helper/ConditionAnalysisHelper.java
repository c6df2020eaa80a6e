package kd.mpscmm.msbd.datamanage.business.helper;

import java.util.function.Function;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.CRCondition;

/**
 * Evaluates a rule's condition, a commons-jexl3 expression on field names, against a bill.
 */
public class ConditionAnalysisHelper {
    /** References are records, so their fields (currency.id) may be read in an expression. */
    private static final JexlEngine JEXL = new JexlBuilder().strict(false)
            .permissions(JexlPermissions.RESTRICTED.compose("kd.bos.dataentity.entity.*")).create();

    /**
     * When entityKey names an entry of the bill, the condition is tried on each entry row (its
     * fields first, then the header's) and holds when it holds for any row; otherwise it is tried
     * on the header.
     */
    public static boolean doExeCondition(String inspectEntity, DynamicObject bill, CRCondition condition, String entityKey) {
        JexlExpression expression = JEXL.createExpression(condition.getExpression());
        Object entry = entityKey == null ? null : bill.get(entityKey);
        if (!(entry instanceof DynamicObjectCollection)) {
            return holds(expression, bill::get);
        }
        for (DynamicObject row : (DynamicObjectCollection) entry) {
            if (holds(expression, name -> row.getFieldNames().contains(name) ? row.get(name) : bill.get(name))) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(JexlExpression expression, Function<String, Object> fields) {
        JexlContext context = new JexlContext() {
            @Override
            public Object get(String name) {
                return fields.apply(name);
            }

            @Override
            public void set(String name, Object value) {
                throw new UnsupportedOperationException("A condition does not change the bill: " + name);
            }

            @Override
            public boolean has(String name) {
                return true;
            }
        };
        return Boolean.TRUE.equals(expression.evaluate(context));
    }
}
