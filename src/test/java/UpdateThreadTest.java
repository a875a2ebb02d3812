/*
 * Checks that an UpdateThread runs without an explicit start call and passes a one-element long
 * array to its Observer until stopRequested is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UpdateThreadTest {
  @Test
  public void callsTheObserverUntilStopRequestedEvenAfterItThrows() throws Exception {
    final CountDownLatch calls = new CountDownLatch(3);
    final long[][] seen = new long[1][];
    UpdateThread thread = new UpdateThread(new Observer() {
      public void update(Observable o, Object arg) {
        seen[0] = (long[]) arg;
        // Every call must see 300 again after the previous call set it to 0.
        assertEquals(300, seen[0][0]);
        seen[0][0] = 0;
        calls.countDown();
        // The first call throws; reaching the third call shows the thread outlives an observer
        // exception.
        if (calls.getCount() == 2) {
          throw new IllegalStateException("first call fails");
        }
      }
    });
    assertTrue(calls.await(5, TimeUnit.SECONDS));
    assertEquals(1, seen[0].length);
    // The join timeout followed by isAlive proves that the flag ends the loop.
    thread.stopRequested = true;
    thread.join(5000);
    assertFalse(thread.isAlive());
  }
}
