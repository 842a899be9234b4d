package com.telvania.dAmn.util;

import java.util.ArrayList;

/**
 * Ordered set of variable names and values. Lookups by name ignore case.
 */
public class VariableSet {

    private ArrayList<String> pVars = new ArrayList<String>();

    private ArrayList<String> pVals = new ArrayList<String>();

    /**
     * Gets the variable name at location specified by <code>index</code> .
     * 
     * @param index
     *            the location of the variable whose name is to be retrieved.
     * @return the variable name at location specified by <code>index</code> as a
     *         <code>String</code>.
     */
    public final String getVar(int index) {
        return pVars.get(index);
    }

    /**
     * Gets the value of the variable named <code>varName</code>, ignoring case.
     * 
     * @param varName
     *            the variable name whose value is desired.
     * @return the variable's value as a <code>String</code> or <code>null</code> if no variable
     *         with name <code>varName</code> exists.
     */
    public final String getVar(String varName) {
        for (int i = 0; i < pVars.size(); i++) {
            if (pVars.get(i).toLowerCase().equals(varName.toLowerCase())) {
                return pVals.get(i);
            }
        }

        return null;
    }

    /**
     * Gets the variable value at location specified by <code>index</code> .
     * 
     * @param index
     *            the location of the variable whose value is to be retrieved.
     * @return the variable value at location specified by <code>index</code> as a
     *         <code>String</code>.
     */
    public final String getVal(int index) {
        return pVals.get(index);
    }

    /**
     * Sets a variable's name and value.
     * 
     * @param varName
     *            the variable's name, as a <code>String</code>.
     * @param varValue
     *            the variable's value, as a <code>String</code>.
     */
    public final void setVar(String varName, String varValue) {
        for (int i = 0; i < pVars.size(); i++) {
            if (pVars.get(i).toLowerCase().equals(varName.toLowerCase())) {
                pVals.set(i, varValue);
                return;
            }
        }

        pVars.add(varName);
        pVals.add(varValue);
    }

    /**
     * Gets the number of variables in this set.
     * 
     * @return the quantity of variables in this set.
     */
    public final int getSize() {
        return pVars.size();
    }

    public final ArrayList<String> getVars() {
        return pVars;
    }

    public final void clearVars() {
        pVars.clear();
        pVals.clear();
    }
}
