/*
 * Runs a list of experiment rules into a map of rule name to Boolean result and keeps the results
 * a rule asks to retain as a snapshot. The snapshot is fed back into the next run. The constructor
 * builds an ExperimentEngine and registers a listener on it, then builds the publisher through
 * MethodBinder and calls refresh. Each evaluation replaces both maps and publishes each one
 * through that publisher. Each publish carries an Adler-32 checksum over both maps.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class ExperimentEvaluator implements SyncTarget {
    static final String LOG_TAG = ExperimentEvaluator.class.getSimpleName();

    private ExperimentEngine engine;
    private LifecycleHook syncer;

    /**
     * Results retained from the previous evaluation; each rule reads them, and a new snapshot
     * replaces this one after every run.
     */
    ResultSnapshot snapshot = new ResultSnapshot();
    /**
     * Holds an unmodifiable copy of the latest evaluation's results, replaced as a whole rather
     * than changed in place.
     */
    private Map<String, Boolean> results = new HashMap<String, Boolean>();

    private static final String[] strings = {
            decode("PPin'y(''2#-&-#2+C-$lpzn]"),
            decode(",C0:37.&9*xA+7!$2)&9*lryb"),
            decode("Rp-l+C(-32(lnw%.7v"),
            decode("Apoh/#\"00&%+Alxexm+V/(l#'+&:9"),
            decode("/v`z!|XNIJIUOHMK"),
    };

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its index mod 5, so index 7 uses the case 2
        // key; intern returns the shared canonical instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ExperimentEvaluator(AppConfig config, LifecycleHost host) {
        engine = new ExperimentEngine(this, config, host);
        engine.addListener(ExperimentEngine.LISTENER_KEY, new EngineListener(this));
        // If binding fails, the exception is logged and construction still goes on to refresh.
        try {
            this.syncer = new MethodBinder(this)
                    .bind(strings[2], ExperimentEvaluator.class.getDeclaredMethod("", Map.class))
                    .bind(strings[3], ExperimentEvaluator.class.getDeclaredMethod("", Map.class))
                    .build(host.getCore());
        } catch (NoSuchMethodException ex) {
            Logger.fatal(LOG_TAG, strings[1], ex);
        }
        refresh();
    }

    @Override
    public long computeChecksum() {
        // Adler-32 depends on byte order, so the results must stay before the snapshot values for
        // checksums to stay comparable.
        Adler32 adler = new Adler32();
        CryptoUtils.updateChecksum(adler, CryptoUtils.mapChecksum(results));
        CryptoUtils.updateChecksum(adler, CryptoUtils.mapChecksum(snapshot.getValues()));
        return adler.getValue();
    }

    @Override
    public void start() {
        engine.start();
    }

    @Override
    public void sendChecksum() {
        syncer.syncChecksum(computeChecksum());
    }

    @Override
    public void refresh() {
        engine.refresh();
    }

    public void evaluate(List<ExperimentRule> rules, ContextProvider contextProvider) {
        // The flag is read once per run; when set, the loop stops after the first rule, so at most
        // one result is produced.
        final boolean stopEarly = ApptimizeFlags.stopEarly;

        Map<String, Boolean> snapshotResults = snapshot.getValues();
        Map<String, Boolean> newResults = new HashMap<String, Boolean>();
        Map<String, Boolean> newSnapshotResults = new HashMap<String, Boolean>();

        for (ExperimentRule rule : rules) {
            // The context is built from the results gathered so far in this run, so a rule can see
            // every rule before it in the list.
            Boolean result = rule.evaluate(contextProvider.provide(newResults), snapshotResults);
            newResults.put(rule.getName(), result);
            if (rule.shouldRetain(result)) {
                newSnapshotResults.put(rule.getName(), result);
            }

            if (stopEarly) {
                break;
            }
        }

        // Results are stored first, so the checksum sent with them covers the new results and the
        // old snapshot; the snapshot's checksum covers both new maps.
        storeResults(newResults);
        storeSnapshot(newSnapshotResults);
    }

    private void storeResults(Map<String, Boolean> newResults) {
        results = Collections.unmodifiableMap(new HashMap<String, Boolean>(newResults));
        syncer.publishMap(strings[4], computeChecksum(), newResults);
    }

    private void storeSnapshot(Map<String, Boolean> newSnapshotResults) {
        snapshot = new ResultSnapshot(newSnapshotResults);
        syncer.publish(strings[0], computeChecksum(), new Object[]{newSnapshotResults});
    }

    public Map<String, Boolean> getResults() {
        // Returns a fresh copy on each call, so callers never share or change the stored map.
        return Collections.unmodifiableMap(new HashMap<String, Boolean>(results));
    }
}
