package com.apptimize;

/**
 * Keeps the last visited action event as its state.
 */
class IdentityRule extends TypedEventStack<ActionEvent, ActionEvent> {
    public IdentityRule()
    {
        super(ActionEvent.class, null);
    }

    @Override
    protected ActionEvent evaluate(ActionEvent event)
    {
        return event;
    }
}
