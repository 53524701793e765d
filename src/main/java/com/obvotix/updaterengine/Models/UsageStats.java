/*
 * Two public string fields, language and personality, with no behaviour.
 */
package com.obvotix.updaterengine.Models;

public class UsageStats {
    public String language;
    public String personality;
}
