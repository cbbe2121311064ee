package com.valmedor.lcode.phantom.api;

import com.valmedor.lcode.phantom.model.PhantomNpc;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Public view of the phantom population: head counts and lookup of the NPCs.
 */
public interface PhantomAPI {

    int getHumanCount();

    int getActiveNpcCount();

    int getCombinedPopulation();

    boolean isNpcParticipationDisclosed();

    Collection<PhantomNpc> getAllNpcs();

    Optional<PhantomNpc> getNpc(String name);

    Optional<PhantomNpc> getNpc(UUID uuid);

    /**
     * Lets callers tell a phantom's UUID apart from a real player's before acting on it.
     */
    boolean isPhantomUuid(UUID uuid);
}
