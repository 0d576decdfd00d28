/*
 * Adds a session event's SDK parameters to the shared builder only when the boolean source
 * currently yields true.
 */
package com.apptimize;

class ConditionalSdkVisitor extends ConfigVisitor
{
    private final SdkParametersBuilder builder;                                  // Dest for cond. SDK parameters
    private BooleanSource flag;                                                  // Condition


    public ConditionalSdkVisitor(SdkParametersBuilder results)
    {
        builder = results;
    }               



    @Override
    public boolean visit(SessionEvent event)
    {
        // The flag must be set through setFlag first; a null flag or a null Boolean from peek
        // throws NullPointerException.
        if (flag.peek().booleanValue())
            builder.add(event.getSdkParameters());

        return true;
    }       



    /**
     * Returns the flag unchanged, so the caller can use it inline.
     */
    static BooleanSource setFlag(ConditionalSdkVisitor visitor, BooleanSource flag)
    {
        visitor.flag = flag;
        return flag;
    }
}
