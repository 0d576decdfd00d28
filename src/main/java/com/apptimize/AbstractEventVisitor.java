/*
 * Routes each of the eight visit overloads here to the single abstract dispatch method, so a
 * subclass handles all these event kinds in one place. Each overload returns true after
 * dispatching.
 */
package com.apptimize;

public abstract class AbstractEventVisitor implements EventVisitor {
	public static boolean shortCircuit;

	public abstract void dispatch(BaseEvent e);

	@Override
	public boolean visit(Experiment t) {
		dispatch(t);
		// The return value is always true, whatever dispatch does.
		return true;
	}

	@Override
	public boolean visit(ActionEvent t) {
		dispatch(t);
		return true;
	}

	@Override
	public boolean visit(ExperimentEvent t) {
		dispatch(t);
		return true;
	}

	@Override
	public boolean visit(SessionEvent sessionEvent) {
		dispatch(sessionEvent);
		return true;
	}

	@Override
	public boolean visit(DecisionEvent t) {
		dispatch(t);
		return true;
	}

	@Override
	public boolean visit(Flags t) {
		dispatch(t);
		return true;
	}

	@Override
	public boolean visit(ErrorEvent t) {
		dispatch(t);
		return true;
	}

	@Override
	public boolean visit(ExperimentRule rule) {
		dispatch(rule);
		return true;
	}
}
