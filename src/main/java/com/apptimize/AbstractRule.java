/*
 * Base class of the rule records, such as BaseRecord, holding two shared static flags.
 */
package com.apptimize;

/**
 * The base of the rules that JsonRuleParser reads from a config. shortCircuit and flowGuard are
 * obfuscator guard fields, left at their defaults.
 */
public abstract class AbstractRule {

    public static boolean shortCircuit;
    public static boolean flowGuard;
}
