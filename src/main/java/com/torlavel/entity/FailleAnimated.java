package com.torlavel.entity;

/**
 * Accès uniforme à l'état d'animation des mobs-de-faille : état courant et
 * progression dans cet état.
 */
public interface FailleAnimated {
    /**
     * The state numbers and their meaning are defined by each implementing class.
     */
    int failleState();
    float failleProgress(float partialTick);
    /** Par défaut 0. */
    default float failleHeat() { return 0f; }
}
