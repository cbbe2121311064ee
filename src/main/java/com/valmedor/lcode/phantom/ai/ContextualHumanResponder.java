/*
 * Produces a canned reply when no language model is used. It lowercases the incoming text and
 * tests keyword groups in a fixed order, and the first group that matches supplies a random line.
 * Templates containing %s get the lowercased speaker name. It also produces unprompted lines,
 * drawn either from a fixed list or from the NPC's current activity. It holds no state, and all
 * randomness comes from the caller's Random.
 */
package com.valmedor.lcode.phantom.ai;

import com.valmedor.lcode.phantom.model.NpcActivity;
import com.valmedor.lcode.phantom.model.PhantomNpc;

import java.util.Locale;
import java.util.Random;

/**
 * Offline-capable, keyword-aware natural responder.
 * Used when no Groq API key is configured.
 */
public final class ContextualHumanResponder {

    private static final String[] GREETINGS = {
        "yo %s whats good", "hey %s", "sup %s hows the grind", "yo", "hey whats up %s", "wb %s"
    };

    private static final String[] SHOP_MONEY = {
        "farming sugarcane or wheat and selling at /shop is easy money",
        "honestly do /quests first it pays way faster early on",
        "check /shop and /quests both give decent coins fast",
        "i just grinded crops and sold at /shop got a couple k already",
        "try /quests or selling ores at /shop thats what worked for me"
    };

    private static final String[] RTP_EXPLORE = {
        "just run /rtp and walk a few hundred blocks out",
        "do /rtp its way cleaner out past spawn",
        "type /rtp to get out into fresh terrain",
        "i used /rtp earlier found a sick cave right away"
    };

    private static final String[] CRATES_REWARDS = {
        "crates are right over by spawn just check /warps",
        "do /vote for keys and open them at the crate area near spawn",
        "spawn has the crate yard right there, /vote gives free keys too"
    };

    private static final String[] TRADE_ITEMS = {
        "i got a little extra iron if u still need some %s",
        "how much u paying for it",
        "meet at spawn in a sec i might have spare",
        "check /ah too people list gear pretty cheap sometimes",
        "depends what u got to trade for it"
    };

    private static final String[] PVP_COMBAT = {
        "bet pull up when im done repairing my armor",
        "nah im still grinding gear give me like 10 min",
        "u got diamond yet or still iron",
        "dont jump me while im mining lol"
    };

    private static final String[] LAG_PING = {
        "runs smooth for me rn, might be ur wifi",
        "feels fine on my end, ping is solid",
        "no lag here, tps feels clean"
    };

    private static final String[] DISCORD_LINKS = {
        "u can link with /mclink if u havent yet",
        "yeah the discord is pretty active, check /help for the invite"
    };

    private static final String[] LAUGH_REACT = {
        "lmao fr", "nah thats actually wild", "rip lol", "no way", "bruh moment", "actually hilarious"
    };

    private static final String[] GG_NICE = {
        "gg", "nice one %s", "clean", "w", "fire"
    };

    private static final String[] ACTIVITY_CHAT = {
        "found a huge cave system out by my base",
        "finally got enough iron for a full set",
        "anyone know if sugarcane or pumpkins pay more here",
        "my storage chests are already a mess again",
        "almost finished my starter house near the river",
        "trying to knock out a few /quests before heading underground",
        "lowkey need mending on this pickaxe soon",
        "anyone tryna go nether hunting later",
        "just hit a decent vein of diamonds lets go",
        "spawn looks clean ngl"
    };

    private static final String[] CASUAL_FOLLOWUP = {
        "yeah facts", "wait fr?", "lowkey agree with %s", "honestly not a bad idea",
        "same i was just thinking that", "bet sounds good", "idk maybe, worth trying"
    };

    private ContextualHumanResponder() {}

    public static String replyTo(PhantomNpc npc, String speakerName, String rawMessage, Random rng) {
        // A null message becomes empty, matches no group and falls through to a casual follow-up.
        String lower = rawMessage == null ? "" : rawMessage.toLowerCase(Locale.ROOT).trim();
        String shortSpeaker = speakerName == null ? "bro" : speakerName;

        // Groups are checked in order and use substring tests, so earlier groups win. "anyone got
        // iron for my farm" gets a money line because "farm" is checked before "iron", and "bal"
        // also matches "ball".
        if (matchesAny(lower, "money", "coin", "bal", "rich", "shop", "sell", "pay", "farm", "economy")) {
            return pick(SHOP_MONEY, rng);
        }
        if (matchesAny(lower, "rtp", "wild", "biome", "base", "where do i build", "leave spawn", "far out")) {
            return pick(RTP_EXPLORE, rng);
        }
        if (matchesAny(lower, "crate", "key", "vote", "reward")) {
            return pick(CRATES_REWARDS, rng);
        }
        // The trailing space in "need " keeps it from matching "needed" or "needs".
        if (matchesAny(lower, "iron", "diamond", "netherite", "wood", "food", "trade", "buy", "spare", "need ", "anyone got", "anyone have")) {
            return formatMaybe(pick(TRADE_ITEMS, rng), shortSpeaker);
        }
        if (matchesAny(lower, "pvp", "1v1", "fight", "duel", "kill", "raid", "armor", "sword")) {
            return pick(PVP_COMBAT, rng);
        }
        if (matchesAny(lower, "lag", "tps", "ping", "freeze", "fps")) {
            return pick(LAG_PING, rng);
        }
        if (matchesAny(lower, "discord", "link", "mclink", "invite")) {
            return pick(DISCORD_LINKS, rng);
        }
        // Questions about what the NPC is doing are answered from its current activity rather than
        // from a fixed list.
        if (matchesAny(lower, "how are", "hru", "wyd", "what are u doing", "what u doing", "whatcha doing")) {
            return describeOwnActivity(npc, rng);
        }
        // Short needles hit inside other words; "hi" matches "this", so "is this good" gets a
        // greeting.
        if (matchesAny(lower, "hi", "hey", "hello", "yo", "sup", "whats up", "what's up", "anyone on", "anyone here")) {
            return formatMaybe(pick(GREETINGS, rng), shortSpeaker);
        }
        if (matchesAny(lower, "lol", "lmao", "lmfao", "haha", "dead", "died", "rip", "bruh")) {
            return pick(LAUGH_REACT, rng);
        }
        if (matchesAny(lower, "gg", "nice", "lets go", "let's go", "finally", "got it", "won")) {
            return formatMaybe(pick(GG_NICE, rng), shortSpeaker);
        }
        // A trailing "?" only counts after trimming and only when no keyword group matched.
        if (lower.endsWith("?")) {
            return rng.nextBoolean()
                ? "not 100% sure tbh, try /help or ask around spawn"
                : "pretty sure yeah, let me check in a sec";
        }
        // The default reply, e.g. "lowkey agree with %s" becomes "lowkey agree with steve".
        return formatMaybe(pick(CASUAL_FOLLOWUP, rng), shortSpeaker);
    }

    public static String spontaneousMessage(PhantomNpc npc, Random rng) {
        // About 35% of unprompted messages describe the NPC's current activity, and the rest come
        // from ACTIVITY_CHAT.
        if (rng.nextDouble() < 0.35) {
            return describeOwnActivity(npc, rng);
        }
        return pick(ACTIVITY_CHAT, rng);
    }

    private static String describeOwnActivity(PhantomNpc npc, Random rng) {
        // A null NPC is treated as WANDER, which has no case below and falls to the default line.
        NpcActivity act = npc == null ? NpcActivity.WANDER : npc.activity();
        return switch (act) {
            case MINE -> rng.nextBoolean()
                ? "just strip mining down at y -58 tryna get diamonds"
                : "mining iron and coal rn";
            case FARM -> rng.nextBoolean()
                ? "expanding my wheat and sugarcane farm for /shop"
                : "harvesting crops rn";
            case FISH -> "chilling by the water fishing for enchants";
            case COMBAT -> "clearing out mobs around my spot before night gets worse";
            // QUEST and TRADE share one line.
            case QUEST, TRADE -> "knocking out a couple /quests for coins";
            case EXPLORE -> "exploring out past /rtp looking for a good base spot";
            default -> "just running around checking out builds near spawn";
        };
    }

    /**
     * Plain contains with no word boundaries. Because the needles are lowercase, callers must pass
     * lowercased text.
     */
    private static boolean matchesAny(String text, String... needles) {
        for (String n : needles) {
            if (text.contains(n)) return true;
        }
        return false;
    }

    /**
     * nextInt requires a positive bound, so the array must not be empty; every array passed in
     * here has entries.
     */
    private static String pick(String[] arr, Random rng) {
        return arr[rng.nextInt(arr.length)];
    }

    /**
     * Only templates containing %s are formatted, each with a single placeholder. For example,
     * "nice one %s" with "Steve" gives "nice one steve", while "gg" is returned unchanged.
     */
    private static String formatMaybe(String tpl, String arg) {
        return tpl.contains("%s") ? String.format(Locale.ROOT, tpl, arg.toLowerCase(Locale.ROOT)) : tpl;
    }
}
