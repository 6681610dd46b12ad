package com.torlavel.entity;

/**
 * Titan animasyonlarını sürmek için poz ve poz ilerlemesi sunan arayüz.
 */
public interface TitanAnimated {

    /** Titanın alabileceği animasyon pozları. */
    enum Pose {
        /**
         * Each constant is one animation state. titanPoseProgress refers to whichever is current.
         */
        IDLE, ROAR, BEAM, SLAM, THROW, SUMMON, HURT, CHARGE, STUNNED
    }

    /** Şu anki poz. */
    Pose titanPose();

    /** Şu anki pozun ilerlemesi. */
    float titanPoseProgress(float partialTick);
}
