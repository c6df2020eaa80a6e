/* Stand-in for the platform (stubs/): a validation rule, read from JSON. */
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;

public class ConditionValidation {
    private String expression;
    private String entityKey;
    private boolean trueThrow;
    private LocaleString message;

    public String getExpression() {
        return expression;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public boolean isTrueThrow() {
        return trueThrow;
    }

    public LocaleString getMessage() {
        return message;
    }
}
