package com.dormelio.groupware.calculator.module;

import com.dormelio.framework.session.CRAbstractPermissionDelegate;
import com.dormelio.groupware.calculator.CalculatorProtocol;

/**
 * The permission delegate for the calculator permission, held in each participant's
 * "calculatorAccess" property.
 */
public class CalculatorPermissionDelegate extends CRAbstractPermissionDelegate
{
    @Override
    protected String getPermissionName()
    {
        return "CalculatorPermission";
    }

    @Override
    public String getPropertyName()
    {
        return CalculatorProtocol.ACCESS_PROPERTY;
    }
}
