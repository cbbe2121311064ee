/*
 * Holds an NPC's personality values, clamping numeric ones to fixed ranges at construction and,
 * for intelligence, on update; summary renders the main ones as one line.
 */
package com.valmedor.lcode.phantom.model;

import java.util.ArrayList;
import java.util.List;

/** Personality DNA: drives how an NPC speaks, acts and socialises. */
public final class NpcPersonality {
    private String archetype;
    private int intelligence;      // 1..10
    private double sarcasm;        // 0..1
    private double typoRate;       // 0..0.25 chance of injecting a typo
    private double chattiness;     // 0..1 base probability of speaking
    private String style;
    private List<String> traits;
    private List<String> interests;
    private List<String> slangWords;

    public NpcPersonality(String archetype, int intelligence, double sarcasm, double typoRate,
                          double chattiness, String style, List<String> traits,
                          List<String> interests, List<String> slangWords) {
        this.archetype = archetype;
        // Out-of-range input is clamped, not rejected: intelligence 15 becomes 10, and a typoRate
        // of 0.4 becomes 0.25.
        this.intelligence = Math.max(1, Math.min(10, intelligence));
        this.sarcasm = Math.max(0, Math.min(1, sarcasm));
        this.typoRate = Math.max(0, Math.min(0.25, typoRate));
        this.chattiness = Math.max(0, Math.min(1, chattiness));
        this.style = style;
        // Each list is copied, so later changes to the caller's lists do not reach this object; a
        // null list throws NullPointerException here.
        this.traits = new ArrayList<>(traits);
        this.interests = new ArrayList<>(interests);
        this.slangWords = new ArrayList<>(slangWords);
    }

    public String archetype() {
        return archetype;
    }
    /**
     * Unlike setIntelligence, the archetype and style setters store any value, including null.
     */
    public void setArchetype(String a) {
        archetype = a;
    }
    public int intelligence() {
        return intelligence;
    }
    public void setIntelligence(int i) {
        intelligence = Math.max(1, Math.min(10, i));
    }
    public double sarcasm() {
        return sarcasm;
    }
    public double typoRate() {
        return typoRate;
    }
    public double chattiness() {
        return chattiness;
    }
    public String style() {
        return style;
    }
    public void setStyle(String s) {
        style = s;
    }
    /**
     * Returns the live list, so callers edit the traits in place.
     */
    public List<String> traits() {
        return traits;
    }
    public List<String> interests() {
        return interests;
    }
    public List<String> slangWords() {
        return slangWords;
    }

    public String summary() {
        // Example result: "miner (iq=7, style=casual, interests=mining/pvp)".
        return archetype + " (iq=" + intelligence + ", style=" + style
                + ", interests=" + String.join("/", interests) + ")";
    }
}
