package com.apptimize;

import java.util.Stack;

public abstract class TypedEventStack<V, S> {
	private Stack<S> stack = new Stack<S>();
	private Class<V> type;
	public static boolean shortCircuit;

	protected S convert(V event) { return evaluate(event); }
	protected S evaluate(V event) { throw new UnsupportedOperationException(); }

	public TypedEventStack(Class<V> cls, S defaultValue) {
		type = cls;
		stack.push(defaultValue);
	}

	public void push(BaseEvent event) {
		if (type.isInstance(event)) {
			stack.push(convert(type.cast(event)));
		}
	}

	/**
	 * @return the most recent value from pushes that has not yet been popped
	 */
	public S peek() {
		return stack.peek();
	}

	/**
	 * Pop information from the most recent push, if it matches our expected push values
	 */
	public void pop(BaseEvent event) {
		if (type.isInstance(event)) {
			stack.pop();
		}
	}
}
