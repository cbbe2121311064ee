/*
 * Picks which NPC speaks and when, gets the text, and delivers it after a typing delay. Speech is
 * triggered by a periodic tick, a player joining, an attack, a private message, or incoming chat.
 * The text comes from a Groq completion when an API key is set, and from ContextualHumanResponder
 * otherwise. Every reply passes through PromptSanitizer.humanizeOutbound and is then scheduled on
 * the Bukkit scheduler. Public chat ends in deliverChat, which fires PhantomChatEvent, broadcasts
 * the line, records it and feeds it back into handleIncomingChat at a higher banter depth so
 * another NPC may answer. Each NPC's lastChatEpochMs, conversation history and relationships are
 * shared state read and written across these paths.
 */
package com.valmedor.lcode.phantom.ai;

import com.valmedor.lcode.phantom.LCodePhantomPlugin;
import com.valmedor.lcode.phantom.api.events.PhantomChatEvent;
import com.valmedor.lcode.phantom.behavior.RealismEngine;
import com.valmedor.lcode.phantom.config.PhantomConfig;
import com.valmedor.lcode.phantom.intelligence.KnowledgeEngine;
import com.valmedor.lcode.phantom.model.PhantomNpc;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Autonomous, realistic, gamemode-aware NPC chat engine supporting Contextual Fallback and Private Messaging.
 */
public final class ChatEngine {

    /**
     * The plugin supplies the NPC population, the scheduler owner, the integrations, the Discord
     * bridge and async saving, so it is used on almost every path.
     */
    private final LCodePhantomPlugin plugin;
    private final PhantomConfig config;
    private final GroqClient groq;
    private final KnowledgeEngine knowledge;

    // Caps how far NPC-to-NPC banter may chain
    public static final int MAX_NPC_BANTER_CHAIN = 2;

    private static final String[] FALLBACK_INITIATORS = {
        "anyone got spare iron or nah",
        "lowkey tryna find a decent cave near spawn",
        "wait what farm actually pays best on here",
        "bro my pickaxe is basically dead already",
        "ngl this world seed is kinda clean",
        "anyone down to trade later",
        "how long yall been grinding today"
    };

    private static final String[] FALLBACK_REPLIES = {
        "yeah fr makes sense", "nah i just got on tbh", "lowkey same", "bet ill check it out in a sec", "idk man depends on what youre grinding", "gg nice"
    };

    /**
     * Only joins use these. They are sent at the cap depth, so they never draw NPC replies.
     */
    private static final String[] JOIN_GREETINGS = {
        "wb", "yo", "sup", "yo welcome back", "hey"
    };

    private static final String[] HURT_REACTIONS = {
        "bro chill", "yo watch it", "tf man", "hey relax im just grinding"
    };

    public ChatEngine(LCodePhantomPlugin plugin, PhantomConfig config, GroqClient groq, KnowledgeEngine knowledge) {
        this.plugin = plugin;
        this.config = config;
        this.groq = groq;
        this.knowledge = knowledge;
    }

    /** Banter continuation check, capped by {@link #MAX_NPC_BANTER_CHAIN} */
    public static boolean shouldAllowBanterChain(int currentDepth) {
        // With a cap of 2, only depths 0 and 1 pass, so a chain ends once a message reaches depth
        // 2.
        return currentDepth < MAX_NPC_BANTER_CHAIN;
    }

    public void tickAutonomousConversations() {
        // Only spawned NPCs with AI on and not paused may speak. The same filter is repeated in
        // the join and chat handlers.
        List<PhantomNpc> active = plugin.population().spawnedNpcs().stream()
            .filter(n -> n.isAiEnabled() && !n.isPaused())
            .toList();
        if (active.isEmpty()) return;

        var rng = ThreadLocalRandom.current();
        PhantomNpc speaker = active.get(rng.nextInt(active.size()));

        // Chattiness acts as a probability per tick, so 0.3 speaks on about 30% of the ticks where
        // this NPC is drawn. initiateAutonomousChat still enforces the interval cooldown on top of
        // this.
        if (rng.nextDouble() <= speaker.personality().chattiness()) {
            initiateAutonomousChat(speaker);
        }
    }

    public void greetJoiningPlayer(String playerName) {
        if (!config.greetJoiningPlayers()) return;
        List<PhantomNpc> active = plugin.population().spawnedNpcs().stream()
            .filter(n -> n.isAiEnabled() && !n.isPaused())
            .toList();
        if (active.isEmpty()) return;

        var rng = ThreadLocalRandom.current();
        // About 35% of joins get no greeting at all.
        if (rng.nextDouble() > 0.65) return;

        PhantomNpc greeter = active.get(rng.nextInt(active.size()));
        // Half the time the lowercased player name is appended, so "yo" becomes "yo steve".
        String greeting = JOIN_GREETINGS[rng.nextInt(JOIN_GREETINGS.length)] + (rng.nextBoolean() ? " " + playerName.toLowerCase(Locale.ROOT) : "");
        // Delivered at the cap depth, so greetings never start NPC banter.
        scheduleDelivery(greeter, greeting, MAX_NPC_BANTER_CHAIN);
    }

    /** Reacts to being attacked, with a short cooldown */
    public void reactToAttack(PhantomNpc npc, String attackerName) {
        if (!npc.isSpawned() || !npc.isAiEnabled() || npc.isPaused()) return;
        long now = System.currentTimeMillis();
        // A second hit within 12 seconds of any chat by this NPC, not only a combat line, is
        // ignored. Even so, the relationship penalty below is only applied when a reaction is
        // actually sent.
        if (now - npc.lastChatEpochMs() < 12_000) return; // 12-second cooldown for combat responses
        
        // Lower the relationship with the attacker
        npc.adjustRelationship(attackerName, -5);

        var rng = ThreadLocalRandom.current();
        String line = HURT_REACTIONS[rng.nextInt(HURT_REACTIONS.length)];
        // The timestamp is set when the line is scheduled, not when it is delivered, so hits
        // during the typing delay also fall inside the cooldown.
        npc.setLastChatEpochMs(now);

        scheduleDelivery(npc, line, MAX_NPC_BANTER_CHAIN);
    }

    public void handlePrivateMessage(Player sender, PhantomNpc target, String rawMsg) {
        if (!config.allowPrivateMessages() || sender == null || target == null || !target.isSpawned()) return;
        // Text that is blank after sanitizing is dropped before anything is echoed or recorded.
        String safe = PromptSanitizer.sanitizeInbound(rawMsg);
        if (safe.isBlank()) return;

        // DMs are never broadcast, so the sender sees their own message echoed back here.
        sender.sendMessage(Component.text("[You -> " + target.name() + "] " + safe, NamedTextColor.GRAY));
        target.addConversation("[" + Instant.now() + "] DM from " + sender.getName() + ": " + safe, config.retentionMessages());
        target.adjustRelationship(sender.getName(), 2);

        // This string serves as the user message and also as the knowledge-retrieval query in
        // buildSystemPrompt.
        String situation = sender.getName() + " sent you a private /msg: " + safe + ". Reply privately in under 14 words.";

        // Without a key, the local responder is used with the same delay and delivery as the Groq
        // path.
        if (!groq.hasApiKey()) {
            var rng = ThreadLocalRandom.current();
            String reply = PromptSanitizer.humanizeOutbound(
                ContextualHumanResponder.replyTo(target, sender.getName(), safe, rng), target.personality().typoRate(), rng);

            int delay = RealismEngine.realisticTypingTicks(reply, rng, config.minReplyDelayTicks(), config.maxReplyDelayTicks());

            // Sender and target are checked again when the task runs, because either may leave or
            // despawn during the typing delay. DM replies skip PhantomChatEvent and deliverChat,
            // so they are never broadcast and never start banter.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (sender.isOnline() && target.isSpawned()) {
                    sender.sendMessage(Component.text("[" + target.name() + " -> You] " + reply, NamedTextColor.GRAY));
                    target.addConversation("[" + Instant.now() + "] DM to " + sender.getName() + ": " + reply, config.retentionMessages());
                    plugin.saveNpcAsync(target);
                }
            }, delay);
            return;
        }

        groq.completeAsync(List.of(
            new GroqClient.ChatMessage("system", buildSystemPrompt(target, situation)),
            new GroqClient.ChatMessage("user", situation)
        ), 48, 0.85).thenAccept(res -> {
            // A failed or empty completion drops the reply silently. The last chat timestamp is
            // not changed on this path.
            if (!res.ok() || res.text().isBlank()) return;
            var rng = ThreadLocalRandom.current();
            String reply = PromptSanitizer.humanizeOutbound(res.text(), target.personality().typoRate(), rng);
            if (reply.isBlank()) return;
            int delay = RealismEngine.realisticTypingTicks(reply, rng, config.minReplyDelayTicks(), config.maxReplyDelayTicks());

            // runTaskLater moves delivery from the async callback back onto the server thread.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (sender.isOnline() && target.isSpawned()) {
                    sender.sendMessage(Component.text("[" + target.name() + " -> You] " + reply, NamedTextColor.GRAY));
                    target.addConversation("[" + Instant.now() + "] DM to " + sender.getName() + ": " + reply, config.retentionMessages());
                    plugin.saveNpcAsync(target);
                }
            }, delay);
        });
    }

    public void handleIncomingChat(String speakerName, String rawMessage, boolean fromNpc) {
        handleIncomingChat(speakerName, rawMessage, fromNpc, 0);
    }

    /**
     * Central handler with bounded NPC-to-NPC banter depth.
     * Player-originated messages start at depth 0; NPC messages carry their depth.
     * Once {@link #MAX_NPC_BANTER_CHAIN} is reached, no further NPC chaining occurs.
     */
    public void handleIncomingChat(String speakerName, String rawMessage, boolean fromNpc, int banterDepth) {
        if (fromNpc && !shouldAllowBanterChain(banterDepth)) {
            return; // runaway NPC loop guard
        }
        String safe = PromptSanitizer.sanitizeInbound(rawMessage);
        if (safe.isBlank()) return;
        // The speaker is excluded by a case-insensitive name match, so an NPC never answers
        // itself.
        List<PhantomNpc> candidates = plugin.population().spawnedNpcs().stream()
            .filter(n -> n.isAiEnabled() && !n.isPaused() && !n.name().equalsIgnoreCase(speakerName))
            .toList();
        if (candidates.isEmpty()) return;

        var rng = ThreadLocalRandom.current();
        double baseChance = fromNpc ? config.npcToNpcChance() : config.playerReplyChance();

        // An NPC whose name appears anywhere in the message is picked first and skips the chance
        // roll. This is a plain substring test, so a name like "al" also matches "also".
        PhantomNpc chosen = candidates.stream()
            .filter(n -> safe.toLowerCase(Locale.ROOT).contains(n.name().toLowerCase(Locale.ROOT)))
            .findFirst()
            .orElse(null);

        // A message counts as a question if it contains "?" anywhere or starts with "anyone" or
        // "how ".
        boolean isQuestion = safe.contains("?") || safe.toLowerCase(Locale.ROOT).startsWith("anyone") || safe.toLowerCase(Locale.ROOT).startsWith("how ");

        if (chosen == null) {
            // Player questions raise the chance to at least 0.92. For example, a playerReplyChance
            // of 0.4 becomes 0.92, and 0.95 stays 0.95. Questions from NPCs are not boosted.
            double effectiveChance = (!fromNpc && isQuestion) ? Math.max(baseChance, 0.92) : baseChance;
            if (rng.nextDouble() > effectiveChance) return;
            chosen = candidates.get(rng.nextInt(candidates.size()));
        }

        long now = System.currentTimeMillis();
        // An NPC on its 8-second cooldown ends the handling outright; no other candidate is tried,
        // even if this NPC was mentioned by name.
        if (now - chosen.lastChatEpochMs() < 8_000L) return;

        // The message is recorded before generation, so the prompt's recent memory already
        // includes it.
        chosen.addConversation("[" + Instant.now() + "] " + speakerName + ": " + safe, config.retentionMessages());
        chosen.adjustRelationship(speakerName, 1);

        // NPC-originated chains continue at banterDepth+1; player messages restart at 0
        generateAndSpeak(chosen, speakerName, safe, false, fromNpc ? banterDepth + 1 : 0);
    }

    public void initiateAutonomousChat(PhantomNpc npc) {
        if (!npc.isSpawned() || !npc.isAiEnabled() || npc.isPaused()) return;
        long now = System.currentTimeMillis();
        // 1000L keeps the multiplication in long arithmetic; for example, a 90 second interval
        // becomes 90,000 ms.
        if (now - npc.lastChatEpochMs() < config.autonomousChatIntervalSeconds() * 1000L) return;

        // Without an API key, spontaneousMessage ignores this prompt and picks from its own lines.
        String prompt = "Start a short casual Minecraft chat message based on what you're doing (" + npc.activity() + ") on this " + knowledge.detectedGamemode() + " server.";
        generateAndSpeak(npc, npc.name(), prompt, true, 0); // Autonomous chats start at depth 0
    }

    public void forceSpeak(PhantomNpc npc, String explicitMessage) {
        // A typo rate of 0 leaves forced text free of injected typos, and the cap depth keeps it
        // from starting banter.
        String clean = PromptSanitizer.humanizeOutbound(explicitMessage, 0.0, ThreadLocalRandom.current());
        if (!clean.isBlank()) deliverChat(npc, clean, MAX_NPC_BANTER_CHAIN);
    }

    /** nextBanterDepth is carried through the async Groq call into delivery */
    public void generateAndSpeak(PhantomNpc npc, String speakerName, String rawInput, boolean spontaneous, int nextBanterDepth) {
        // The timestamp is set before the async call, so the cooldowns apply while a reply is
        // pending and stay in place even if generation then fails.
        npc.setLastChatEpochMs(System.currentTimeMillis());

        if (!groq.hasApiKey()) {
            var rng = ThreadLocalRandom.current();
            String draft = spontaneous ? ContextualHumanResponder.spontaneousMessage(npc, rng)
                : ContextualHumanResponder.replyTo(npc, speakerName, rawInput, rng);
            String msg = PromptSanitizer.humanizeOutbound(draft, npc.personality().typoRate(), rng);
            scheduleDelivery(npc, msg, nextBanterDepth);
            return;
        }

        String situation = spontaneous ? rawInput : speakerName + " said in chat: " + rawInput;
        groq.completeAsync(List.of(
            new GroqClient.ChatMessage("system", buildSystemPrompt(npc, situation)),
            new GroqClient.ChatMessage("user", situation)
        ), 48, 0.85).thenAccept(res -> {
            // Failures drop the message. The NPC keeps the timestamp set above, so it waits out
            // its cooldown anyway.
            if (!res.ok() || res.text().isBlank()) return;
            String msg = PromptSanitizer.humanizeOutbound(res.text(), npc.personality().typoRate(), ThreadLocalRandom.current());
            if (!msg.isBlank()) scheduleDelivery(npc, msg, nextBanterDepth);
        });
    }

    private String buildSystemPrompt(PhantomNpc npc, String situation) {
        var p = npc.personality();
        // The situation text is the retrieval query, so DMs and chat replies pull knowledge
        // matching what was said.
        String rag = knowledge.retrieveContext(situation, 3);
        // Only the last five entries are used. With 8 stored lines, subList(3, 8) joins entries 3
        // to 7 with " | ".
        String recent = npc.conversations().isEmpty() ? "none" :
            String.join(" | ", npc.conversations().subList(Math.max(0, npc.conversations().size() - 5), npc.conversations().size()));

        String eco = plugin.integrations().discoveredCurrency();
        // At most six discovered warps are listed, and the whole clause is omitted when none are
        // known.
        String warps = plugin.integrations().discoveredWarps().isEmpty() ? "" : " Warps: " + String.join(", ", plugin.integrations().discoveredWarps().stream().limit(6).toList());

        return "You are " + npc.name() + ", an active casual Minecraft player on a " + knowledge.detectedGamemode() + " server."
            + (eco.isBlank() ? "" : " Economy: " + eco + ".") + warps + " Archetype: " + p.archetype() + ". Style: " + p.style() + ". Intelligence: " + p.intelligence() + "/10. Traits: " + String.join(", ", p.traits()) + ". Interests: " + String.join(", ", p.interests()) + ". Slang: " + String.join(", ", p.slangWords()) + ". "
            + "STRICT RULES: No emojis ever. No formal or robotic phrasing. No slash commands. Under 14 words, natural lowercase gamer chat, mild sarcasm ok."
            + (rag.isBlank() ? "" : " Knowledge: " + rag)
            + " Recent memory: " + recent;
    }

    /** Schedules delivery after a realistic typing delay, carrying the banter depth */
    private void scheduleDelivery(PhantomNpc npc, String msg, int nextBanterDepth) {
        var rng = ThreadLocalRandom.current();
        int delay = RealismEngine.realisticTypingTicks(msg, rng, config.minReplyDelayTicks(), config.maxReplyDelayTicks());
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // A message whose NPC has despawned or been paused during the delay is dropped, so no
            // chain continues from it.
            if (npc.isSpawned() && !npc.isPaused()) deliverChat(npc, msg, nextBanterDepth);
        }, delay);
    }

    /** Broadcasts the message; banterDepth is the message's position in an NPC chain */
    private void deliverChat(PhantomNpc npc, String msg, int banterDepth) {
        // Listeners may cancel the message or rewrite it. From here on the event's text, not msg,
        // is broadcast, relayed, stored and chained.
        PhantomChatEvent ev = new PhantomChatEvent(npc, msg);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled() || ev.getMessage() == null || ev.getMessage().isBlank()) return;

        // The configured prefix appears only when disclosure is enabled.
        String prefix = config.disclosureEnabled() ? config.chatPrefix() : "";
        Bukkit.broadcast(Component.text(prefix + "<" + npc.name() + "> " + ev.getMessage()));

        plugin.discordBridge().relayChat(plugin.nms().getBukkitPlayer(npc.uuid()), ev.getMessage());

        npc.addConversation("[" + Instant.now() + "] " + npc.name() + ": " + ev.getMessage(), config.retentionMessages());
        plugin.saveNpcAsync(npc);

        // only allow deeper banter if we are under the cap — pass incremented depth
        if (shouldAllowBanterChain(banterDepth)) {
            // Trace: a player line gives an NPC reply at depth 0, which re-enters here as NPC
            // input at depth 1. A second NPC then answers at depth 2, and that delivery fails the
            // check, so each player message yields at most two NPC lines.
            handleIncomingChat(npc.name(), ev.getMessage(), true, banterDepth + 1);
        }
    }
}
