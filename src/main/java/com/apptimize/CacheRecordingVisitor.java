/*
 * Records settings from visited flags into caller-supplied maps, together with the timestamp of
 * the action event the filter currently holds, and collects reference items into a list. The rule
 * evaluator decides whether recording happens: only a state that is not enabled and is matched or
 * forced is recorded, and other states are logged. Both rules and filter must be set through the
 * static setters before any visit, because the visit methods dereference them directly.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

class CacheRecordingVisitor extends ConfigVisitor
{
    /**
     * Set only through setRules, so a visit before that call dereferences null.
     */
    private RuleEvaluator                   rules;
    private IdentityRule                    filter;
    /**
     * Caller-owned map keyed by setting key; a later setting with the same key replaces the
     * earlier one.
     */
    private final Map<String, BaseSetting>  itemsByKey;
    /**
     * For each key, holds the timestamp of the action event that was current when the setting was
     * recorded.
     */
    private final Map<String, Long>         timestampsByKey;
    private final List<ReferenceRecord>     references;
    private final LifecycleHost             storage;
    private static final String[]           messages;


    static {
        String[] encoded = { "", "", "", "", "", "", "" };
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            messages[n] = decode(encoded[n]);
        }
    }


    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }


    /**
     * The collections are stored as given, not copied, so the caller sees every entry recorded
     * here.
     */
    public CacheRecordingVisitor(Map<String, BaseSetting> itemsByKey, Map<String, Long> timestampsByKey, List<ReferenceRecord> references, LifecycleHost storage)
    {
        this.itemsByKey = itemsByKey;
        this.timestampsByKey = timestampsByKey;
        this.references = references;
        this.storage = storage;
    }      



    // Logs action events whose rules are not matched, forced or enabled.
    @Override
    public boolean visit(ActionEvent event)
    {
        // The two checks are independent, so one event can produce two log lines.
        if (!rules.isMatched()
            && !rules.isForced())
            Logger.info(Apptimize.TAG, messages[0] + event.describe());      

        if (!rules.isEnabled())
            Logger.info(Apptimize.TAG, messages[1] + event.describe());      

        return true;
    }



    @Override
    public boolean visit(Flags item)
    {
        // Items are recorded only while the filter holds an action event; with none, the item is
        // ignored.
        if (filter.peek() != null)
            record(filter.peek(), item);
        return true;
    }



    private void record(ActionEvent event, Flags value)
    {
        boolean ______doNotRemoveThisOrYouWillDie____ = ApptimizeFlags.active;
        // An enabled state skips recording entirely; past this point the state is disabled, and it
        // must also be matched or forced.
        if (rules.isEnabled())
            return;

        if (!rules.isMatched() && !rules.isForced()) {
            Logger.info(Apptimize.TAG, messages[5] + event.describe());      
            return;
        }

        if (value instanceof BaseSetting) {
            BaseSetting item = (BaseSetting) value;
            String key = item.getKey();
            duplicate:
            if (itemsByKey.containsKey(key)) {
                if (item instanceof DuplicateItem) {
                    Logger.verbose(Apptimize.TAG, messages[2] + Flags.describeKey(key) + messages[6]);
                    if (!______doNotRemoveThisOrYouWillDie____)
                        break duplicate;
                }
                Logger.verbose(Apptimize.TAG, messages[4] + Flags.describeKey(key) + messages[3]);
            }

            itemsByKey.put(key, item);
            // The timestamp comes from the filter's action event, not from the setting itself.
            timestampsByKey.put(key, event.getTimestamp());
            if (!______doNotRemoveThisOrYouWillDie____)
                return;
        }

        // Reference items add their reference to the list with no check for duplicates.
        if (value instanceof ReferenceItem)
            references.add(((ReferenceItem) value).getReference());
    }



    /**
     * Stores the filter and returns it unchanged, so the caller can use the result inline.
     */
    static IdentityRule setFilter(CacheRecordingVisitor visitor, IdentityRule filter)
    {
        visitor.filter = filter;
        return filter;
    }



    /**
     * Stores the rule evaluator and returns it unchanged, like setFilter.
     */
    static RuleEvaluator setRules(CacheRecordingVisitor visitor, RuleEvaluator rules)
    {
        visitor.rules = rules;
        return rules;
    }
}
