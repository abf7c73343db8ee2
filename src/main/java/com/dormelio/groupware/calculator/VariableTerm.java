package com.dormelio.groupware.calculator;

import java.util.Map;

public class VariableTerm extends Term
{
    /** The map which stores the variable associations. */
    private Map map;
    
    /** The variable name. */
    private String var;
    
    /**
     * Instantiates a VariableTerm.
     *
     * @param map The map holding the variable values.
     * @param name The variable name.
     */
    public VariableTerm(Map map,String name)
    {
        super(0,0);
        this.map = map;
        var = name;
    }
    
    @Override
    public double eval()
    {
        // The name must be bound to a Double in the map. It is looked up on every call, so
        // rebinding takes effect without rebuilding the term.
        Double value = (Double) map.get(var);
        return value.doubleValue();
    }
}
