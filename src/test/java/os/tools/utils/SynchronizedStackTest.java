/*
 * Checks that a push onto an empty SynchronizedStack wakes a thread blocked in pop even when
 * another thread is already blocked in peek. waitUntilWaiting spins until each thread reports
 * WAITING, so both are parked before the push happens.
 */
package os.tools.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SynchronizedStackTest {

	private static void waitUntilWaiting(Thread t) throws InterruptedException {
		while (t.getState() != Thread.State.WAITING)
			Thread.sleep(10);
	}

	@Test
	public void pushWakesAPopWaitingBehindAPeek() throws Exception {
		SynchronizedStack s = new SynchronizedStack();
		Object[] popped = new Object[1];
		Thread peeker = new Thread(() -> { try { s.peek(); } catch (InterruptedException e) {} });
		Thread popper = new Thread(() -> { try { popped[0] = s.pop(); } catch (InterruptedException e) {} });
		peeker.start();
		waitUntilWaiting(peeker);
		popper.start();
		waitUntilWaiting(popper);
		s.push("item");
		popper.join(5000);
		// Join waits at most 5 s. Interrupting afterwards releases any thread still blocked, and
		// the peeker in particular, so no test thread is left waiting.
		popper.interrupt();
		peeker.interrupt();
		assertEquals("item", popped[0]);
	}
}
