/*
 * Replacement (stubs/) for the outside helper that gives a material's unit-conversion factor. It
 * reads the stand-in's bd_multimeasureunit records: material, fromunit, tounit, numerator and
 * denominator, where one fromunit is numerator / denominator tounit.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialHelper {
    public static BigDecimal getMUConv(Long materialId, DynamicObject fromUnit, DynamicObject toUnit, boolean forward) {
        Object from = fromUnit.getPkValue();
        Object to = toUnit.getPkValue();
        if (QFilter.same(from, to)) {
            return BigDecimal.ONE;
        }
        QFilter material = new QFilter("material", "=", materialId);
        for (DynamicObject conversion : BusinessDataServiceHelper.load("bd_multimeasureunit", null, new QFilter[]{material}, null)) {
            Object convFrom = conversion.getDynamicObject("fromunit").getPkValue();
            Object convTo = conversion.getDynamicObject("tounit").getPkValue();
            BigDecimal numerator = conversion.getBigDecimal("numerator");
            BigDecimal denominator = conversion.getBigDecimal("denominator");
            if (QFilter.same(from, convFrom) && QFilter.same(to, convTo)) {
                return numerator.divide(denominator, MathContext.DECIMAL64);
            }
            if (QFilter.same(from, convTo) && QFilter.same(to, convFrom)) {
                return denominator.divide(numerator, MathContext.DECIMAL64);
            }
        }
        throw new KDBizException(String.format("物料%1$s没有从计量单位%2$s到%3$s的换算关系。", materialId, from, to));
    }
}
