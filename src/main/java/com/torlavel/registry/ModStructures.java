/*
 * Holds two deferred registers, one for structure types and one for structure piece types, with
 * the entries for the arena, the breach graft and the seraph shrine. Structure types are read from
 * world-generation JSON through each structure's codec. register must run on the mod event bus
 * before any field's get() is used.
 */
package com.torlavel.registry;

import com.torlavel.TorlaVelMod;
import com.torlavel.arena.ArenaPiece;
import com.torlavel.arena.ArenaStructure;
import com.torlavel.arena.BreachGraftStructure;
import com.torlavel.shrine.SeraphShrinePiece;
import com.torlavel.shrine.SeraphShrineStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Types de structures et de pièces de structure du mod. */
public final class ModStructures {

    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.f_256938_, TorlaVelMod.MODID);

    public static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES =
            DeferredRegister.create(Registries.f_256786_, TorlaVelMod.MODID);

    // ---- Types (lus depuis le JSON de la structure par leur codec) ----
    public static final RegistryObject<StructureType<ArenaStructure>> ARENA =
            STRUCTURE_TYPES.register("arena", () -> () -> ArenaStructure.CODEC);

    /** Brèche infernale greffée sur un portail en ruine. */
    public static final RegistryObject<StructureType<BreachGraftStructure>> BREACH_GRAFT =
            STRUCTURE_TYPES.register("breach_graft", () -> () -> BreachGraftStructure.CODEC);

    /**
     * The outer lambda is the registry supplier. The inner lambda is the StructureType itself,
     * whose single method returns the codec.
     */
    public static final RegistryObject<StructureType<SeraphShrineStructure>> SERAPH_SHRINE =
            STRUCTURE_TYPES.register("seraph_shrine", () -> () -> SeraphShrineStructure.CODEC);

    // ---- Pièces (relues depuis leur NBT) ----
    public static final RegistryObject<StructurePieceType> ARENA_PIECE =
            STRUCTURE_PIECES.register("arena_piece", () -> ArenaPiece::new);

    /**
     * The constructor reference serves as the StructurePieceType, so the piece class needs a
     * constructor matching that interface's single method.
     */
    public static final RegistryObject<StructurePieceType> SERAPH_SHRINE_PIECE =
            STRUCTURE_PIECES.register("seraph_shrine_piece", () -> SeraphShrinePiece::new);

    private ModStructures() {}

    /**
     * Both registers must be attached here, or their fields stay unfilled and get() fails.
     */
    public static void register(IEventBus modBus) {
        STRUCTURE_TYPES.register(modBus);
        STRUCTURE_PIECES.register(modBus);
    }
}
