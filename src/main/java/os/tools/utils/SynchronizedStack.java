package os.tools.utils;

import java.util.Stack;

public class SynchronizedStack 
{
	private static final long serialVersionUID=1l;
	
	Stack stack = new Stack();

	public Object push(Object o) 
	{
		synchronized(this) 
		{
		synchronized(this) 
		{
			stack.push(o);
		}
		// Wakes every thread blocked in pop or peek, so a pop is not left waiting behind a peek.
		notifyAll();
		}
		return o;
	}
	
	public Object pop() 
	throws InterruptedException 
	{
		synchronized(this) 
		{
			// Loops because wait can return without a push; the stack is re-checked before
			// popping.
			while (stack.isEmpty())
				wait();
			synchronized(this) 
			{
				return stack.pop();
			}
		}
	}
	
	public synchronized Object peek() 
	throws InterruptedException 
	{
		while (stack.isEmpty())
			wait();
		return stack.peek();
	}
}
