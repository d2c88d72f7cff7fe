/*
 * Common base for scan and clean parameter sets; it holds the action type that toString prints as
 * its first line.
 */
package com.lorsalix.cleanmaster.param;

import com.lorsalix.cleanmaster.util.CommonUtils.ScanAction;

public abstract class BaseParam implements Cloneable
{
    public ScanAction type;

    @Override
    public String toString()
    {
        return "Type=" + type.toString() + "\n";
    }
}
