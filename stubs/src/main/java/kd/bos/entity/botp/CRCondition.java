/* Stand-in for the platform (stubs/): a condition expression. */
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;

public class CRCondition {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The expression is evaluated on field names as it stands, so there is nothing to build. */
    public void buildFullFormula(MainEntityType entityType) {
    }
}
