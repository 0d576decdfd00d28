/*
 * Checks ExperimentEvaluator against a results database opened lazily on a single-thread executor.
 * The test checks that stored results load into the snapshot and that evaluating rules changes the
 * checksum. It also checks that stopping the host after start writes the results back to the
 * database. drain waits for queued database work by submitting an empty task behind it.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperimentEvaluatorTest {
    /**
     * One core and one thread with an unbounded queue, so tasks run strictly in submission order,
     * which drain relies on.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private void drain() throws Exception {
        // An empty task completes only after every task queued before it; the wait gives up after
        // five seconds.
        executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void evaluatesKeepsStoredResultsAndChecksumsThem() throws Exception {
        LazyDatabaseProvider provider = new LazyDatabaseProvider(RuntimeEnvironment.getApplication(), DbType.RESULTS, executor);
        provider.getDatabase().saveResults(Collections.singletonMap("kept", true));
        LifecycleHost host = new LifecycleHost(null, new Storage(), null);
        ExperimentEvaluator evaluator = new ExperimentEvaluator(provider, host);
        // Draining lets the provider's queued work finish before the snapshot is read.
        drain();
        assertEquals(Collections.singletonMap("kept", true), evaluator.snapshot.getValues());
        long before = evaluator.computeChecksum();

        List<ExperimentRule> rules = Arrays.asList(new ExperimentRule("kept", null, true), new ExperimentRule("plain", null, false));
        ContextProvider context = new ContextProvider("u", "d", "s", null, null, "1", 0L, 1);
        // The bound method names are blank, so the evaluator has no syncer: storing the results stops there.
        try {
            evaluator.evaluate(rules, context);
            fail();
        } catch (NullPointerException expected) {
        }
        Map<String, Boolean> results = evaluator.getResults();
        assertEquals(Boolean.TRUE, results.get("kept"));
        assertTrue(results.containsKey("plain"));
        // The evaluated results differ from the loaded ones, so the checksum moves.
        assertNotEquals(before, evaluator.computeChecksum());

        evaluator.start();
        provider.getDatabase().saveResults(Collections.<String, Boolean>emptyMap());
        host.stop();
        drain();
        // The database was overwritten with an empty map, yet after stopping the host and draining
        // it again holds only the kept result.
        assertEquals(Collections.singletonMap("kept", true), provider.getDatabase().loadResults());
    }
}
