package com.torlavel.horde.conquest;

import com.mojang.authlib.GameProfile;
import com.torlavel.fx.ShowFx;
import com.torlavel.horde.skill.DelayedActionScheduler;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.ScreenFxPacket;
import com.torlavel.registry.ModItems;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Sistema de vidas: contador, derrubados, fila de revive, estelas e rally.
 *
 * <p>Convenções:</p>
 * <ul>
 *   <li><b>down:</b> espectador até a próxima "voltada ao forte" (nova fortaleza);</li>
 *   <li><b>revivendo:</b> perdeu 1 vida, espera alguns segundos e reaparece no
 *       ponto de renascimento.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "torlavel")
public final class ConquestLives {
    /**
     * Static holder only; all run state lives in the static fields below.
     */
    private ConquestLives() {}

    /**
     * A missing entry reads as 0 through lives(). setLives and takeLife never store a negative
     * count.
     */
    private static final Map<UUID, Integer> LIVES = new HashMap<>();
    /** Máximo de vidas já atingido por cada um nesta Conquista. */
    private static final Map<UUID, Integer> PEAK = new HashMap<>();
    /**
     * DOWN players stay spectators until newFortress. REVIVING players are spectators waiting for
     * the scheduled revive in onDeath.
     */
    private static final Set<UUID> DOWN = new HashSet<>();
    /**
     * Removing an id from REVIVING cancels its pending revive, because the scheduled task only
     * acts if its own remove succeeds.
     */
    private static final Set<UUID> REVIVING = new HashSet<>();

    // Estelas: quem foi derrubado ganha um marco onde caiu p/ o parceiro ressurgir
    // por um Ankh.
    private static final Map<BlockPos, UUID> STELES = new HashMap<>();

    /** Estandarte de clã plantado = respawn coletivo do clã, até ser quebrado. */
    private static BlockPos rally;
    private static UUID rallyOwner;

    public static void reset() {
        // Clears per-run state. join() seeds lives again afterwards.
        LIVES.clear();
        PEAK.clear();
        DOWN.clear();
        REVIVING.clear();
        STELES.clear();
        rally = null;
    }

    public static void join(ServerPlayer p) {
        // putIfAbsent makes a rejoin keep the current count. A negative configured value starts at
        // 0.
        LIVES.putIfAbsent(p.m_20148_(), Math.max(0, ConquestRules.cfg().lives));
        peak(p.m_20148_());
    }

    public static int lives(UUID id) { return LIVES.getOrDefault(id, 0); }

    /** Máximo de vidas já visto nesta Conquista (ou o atual, se maior). */
    public static int maxLives(UUID id) {
        // Example: configured lives 3, no PEAK entry, current 5 gives 5.
        return Math.max(PEAK.getOrDefault(id, Math.max(0, ConquestRules.cfg().lives)),
                lives(id));
    }

    private static void peak(UUID id) {
        // Merging with max means the peak only rises. Losing a life never lowers it.
        PEAK.merge(id, lives(id), Math::max);
    }

    public static void setLives(UUID id, int n) {
        LIVES.put(id, Math.max(0, n));
        peak(id);
    }

    public static void addLife(UUID id) {
        // There is no upper bound. An id with no entry ends up with 1.
        LIVES.merge(id, 1, Integer::sum);
        peak(id);
    }

    /** Tira uma vida. Retorna false se não havia vida a tirar. */
    public static boolean takeLife(UUID id) {
        int l = lives(id);
        if (l <= 0) return false;
        LIVES.put(id, l - 1);
        return true;
    }

    public static boolean down(UUID id) { return DOWN.contains(id); }
    public static boolean reviving(UUID id) { return REVIVING.contains(id); }

    /** Tira o participante das listas de derrubados e revivendo. */
    public static void forget(UUID id) {
        // Dropping the id from REVIVING also makes its pending revive task do nothing.
        DOWN.remove(id);
        REVIVING.remove(id);
    }

    /** Nova fortaleza: derrubados e quem esperava revive voltam à sobrevivência com vida cheia. */
    public static void newFortress(MinecraftServer server) {
        // Folding REVIVING into DOWN restores pending revivers now. Their scheduled task then
        // finds nothing to remove and skips.
        DOWN.addAll(REVIVING);
        REVIVING.clear();
        for (UUID id : DOWN) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // Offline ids are not restored, yet the clear below still drops them.
            if (p == null) continue;
            p.m_143403_(GameType.SURVIVAL);
            p.m_21153_(p.m_21233_());
            p.m_213846_(WSLang.c("conquest.back_next"));
        }
        DOWN.clear();
        // Steles and the rally belong to the previous fortress.
        STELES.clear();
        rally = null;
    }

    /**
     * Ponto de renascimento de quem morreu: o rally do clã, se houver;
     * senão a entrada do forte atual.
     */
    public static BlockPos respawnPoint() {
        // The rally wins over the entrance. reviveAt copes with a null result by using the arrival
        // point.
        if (rally != null) return rally;
        return ConquestRun.entrancePoint();
    }

    /**
     * Morte genérica de um participante da Conquista — via evento de morte cancelado
     * (não removemos o jogador; ele volta a corpo ou fica como espectador).
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent e) {
        // The handler runs at LOW priority and ignores deaths that an earlier handler already
        // canceled.
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p)) return;
        if (!ConquestManager.inDim(p) || !ConquestManager.member(p.m_20148_())) return;
        // Canceling keeps the player entity alive. The lines below restore it in place.
        e.setCanceled(true);
        p.m_21153_(p.m_21233_());
        p.m_20095_();
        p.m_7311_(0);
        p.m_21219_();
        p.f_19789_ = 0.0F;
        // The value is raised to at least 14 and never lowered.
        p.m_36324_().m_38705_(Math.max(p.m_36324_().m_38702_(), 14));
        ServerLevel l = p.m_284548_();
        l.m_8767_(ParticleTypes.f_123746_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(),
                30, 0.4, 0.8, 0.4, 0.05);
        l.m_5594_(null, p.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 0.4f, 1.6f);
        // Outside the RUN phase a death costs no life.
        if (ConquestManager.phase() != ConquestManager.Phase.RUN) {
            // fora da travessia a morte não custa vida: volta ao ponto de chegada.
            BlockPos a = ConquestManager.arrivalPos();
            // The 0.5 offsets centre the player on the block, one block above the arrival
            // position.
            p.m_8999_(l, a.m_123341_() + 0.5, a.m_123342_() + 1, a.m_123343_() + 0.5, 180f, 0f);
            return;
        }
        UUID id = p.m_20148_();
        // This counts every death in RUN, including ones that end in an Ankh or a down.
        ConquestBonus.deathsHere++; // mortes nesta fortaleza
        // This is read before any change. The life is only taken in the else branch below.
        int left = lives(id);
        ConquestStandards.onLifeLost(p);
        boolean survivor = false;
        if (left <= 0 && !survivor) {
            // sem vidas: o último de pé com Ankh levanta ali mesmo; senão fica derrubado.
            if (lastStanding(p) && takeAnkh(p)) {
                // levanta num bloco firme logo abaixo de onde estava (ou no ponto de renascimento).
                BlockPos at = safeSpot(l, p);
                l.m_8767_(ParticleTypes.f_123744_,
                        p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 40, 0.4, 0.8, 0.4, 0.05);
                p.m_213846_(WSLang.c("conquest.ankh_self"));
                reviveAt(p, at);
                ConquestFx.phoenix(l, p);
            } else {
                // sem Ankh: desacordado, marcado com estela onde caiu.
                DOWN.add(id);
                p.m_143403_(GameType.SPECTATOR);
                // placeStele can return null. The message then says no stele was placed.
                BlockPos st = placeStele(l, p);
                p.m_213846_(WSLang.c(st != null
                        ? "conquest.down" : "conquest.down_nostele"));
                for (ServerPlayer o : l.m_6907_()) {
                    if (o != p) o.m_213846_(
                            WSLang.c("conquest.mate_down", p.m_36316_().getName()));
                }
                // This runs after the DOWN.add above, so the game-over check already sees this
                // player as down.
                ConquestManager.checkGameOver(p.m_20194_());
            }
        } else {
            // perde uma vida e volta a corpo no ponto de renascimento após alguns segundos.
            LIVES.put(id, Math.max(0, left - 1));
            REVIVING.add(id);
            p.m_143403_(GameType.SPECTATOR);
            // A configured value of 0 or less still waits 1 second.
            int sec = Math.max(1, ConquestRules.cfg().reviveSeconds);
            p.m_213846_(WSLang.c("conquest.life_lost",
                    Math.max(0, left - 1), sec));
            MinecraftServer server = p.m_20194_();
            // At 20 ticks per second, 3 seconds becomes a 60-tick delay.
            DelayedActionScheduler.schedule(server, sec * 20, () -> {
                ServerPlayer q = server.m_6846_().m_11259_(id);
                // The revive is skipped if the player is offline, was taken out of REVIVING
                // meanwhile, left the Conquest or left the dimension.
                if (q == null || !REVIVING.remove(id) || !ConquestManager.member(id)
                        || !ConquestManager.inDim(q)) return;
                // respawnPoint is read when the task fires, so a rally planted during the wait is
                // used.
                reviveAt(q, respawnPoint());
            }, "conquest revive");
        }
    }

    /** Retorna a corpo (vida cheia, sobrevivente) em {@code at}. */
    static void reviveAt(ServerPlayer p, BlockPos at) {
        ServerLevel l = p.m_284548_();
        // A null target falls back to the block above the arrival position.
        if (at == null) at = ConquestManager.arrivalPos().m_7494_();
        // Yaw is kept and pitch is reset to 0.
        p.m_8999_(l, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, p.m_146908_(), 0f);
        p.m_143403_(GameType.SURVIVAL);
        p.m_21153_(p.m_21233_());
        p.f_19789_ = 0.0F;
        // The effect lasts 60 ticks, which is 3 seconds, at amplifier 4.
        p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4, false, false));
        l.m_8767_(ParticleTypes.f_123767_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 40, 0.5, 1.0, 0.5, 0.3);
        l.m_5594_(null, p.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    /**
     * Only other members in the same level count. Returns true when none is up, including when the
     * player is alone.
     */
    private static boolean lastStanding(ServerPlayer p) {
        for (ServerPlayer o : p.m_284548_().m_6907_()) {
            if (o == p || !ConquestManager.member(o.m_20148_())) continue;
            if (!o.m_5833_() && !DOWN.contains(o.m_20148_()) && !REVIVING.contains(o.m_20148_()))
                return false;
        }
        return true;
    }

    /** Gasta 1 Ankh do inventário de quem morreu. */
    private static boolean takeAnkh(ServerPlayer p) {
        var inv = p.m_150109_();
        // Takes one item from the first matching slot only.
        for (int i = 0; i < inv.m_6643_(); i++) {
            var st = inv.m_8020_(i);
            if (st.m_150930_(ModItems.CONQUEST_ANKH.get())) {
                st.m_41774_(1);
                return true;
            }
        }
        return false;
    }

    /** Primeiro vão livre sobre bloco firme logo abaixo do jogador (até 6 blocos),
     *  dentro do forte atual; senão o ponto de renascimento. */
    private static BlockPos safeSpot(ServerLevel l, ServerPlayer p) {
        BlockPos base = p.m_20183_();
        // Checks 7 positions, from the player's block down to 6 below. The fortress check is part
        // of each test.
        for (int dy = 0; dy >= -6; dy--) {
            BlockPos q = base.m_7918_(0, dy, 0);
            if (l.m_8055_(q).m_60795_()
                    && l.m_8055_(q.m_7495_()).m_60783_(l, q.m_7495_(),
                        Direction.UP)
                    && ConquestRun.inCurrentFortress(q)) return q;
        }
        return respawnPoint();
    }

    /**
     * Marca onde o jogador caiu: uma cabeça com a skin dele sobe do chão
     * (ItemDisplay) e depois vira um bloco de cabeça virado para onde ele olhava.
     */
    private static BlockPos placeStele(ServerLevel l, ServerPlayer p) {
        // vão livre sobre bloco firme, descendo até 6 blocos
        BlockPos at = null;
        BlockPos base = p.m_20183_();
        // Takes the first free spot above a solid top face. The fortress check happens only after
        // the search ends.
        for (int dy = 0; dy >= -6 && at == null; dy--) {
            BlockPos q = base.m_7918_(0, dy, 0);
            if (l.m_8055_(q).m_60795_()
                    && l.m_8055_(q.m_7495_()).m_60783_(l, q.m_7495_(),
                        Direction.UP)) at = q;
        }
        // nunca fora do forte atual: senão vai para a entrada, se estiver livre
        if (at == null || !ConquestRun.inCurrentFortress(at)) {
            at = ConquestRun.entrancePoint();
            // Returns null when there is no usable spot, so no stele is recorded.
            if (at == null || !l.m_8055_(at).m_60795_()) return null;
        }
        // The stele is recorded before the head block exists, 15 ticks later, so an Ankh can
        // target it during the animation.
        STELES.put(at.m_7949_(), p.m_20148_());
        final BlockPos spot = at.m_7949_();
        final GameProfile profile = p.m_36316_();
        final UUID owner = p.m_20148_();
        ItemStack head = new ItemStack(Items.f_42680_);
        head.m_41784_().m_128365_("SkullOwner",
                NbtUtils.m_129230_(new CompoundTag(), profile));
        // The display starts 0.55 below the spot and a half-turn away (3.1416). Over 14 ticks it
        // rises to +0.25 while turning to face the player's yaw.
        float yaw = (float) Math.toRadians(180.0F - p.m_146908_());
        Display.ItemDisplay d = ShowFx.item(l,
                spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, head, 1.0f, 18);
        ShowFx.animate(d, ShowFx.itemPose(new Vector3f(0, -0.55f, 0),
                new Quaternionf().rotateY(yaw + 3.1416f), 1f), 0);
        ShowFx.later(1, () -> ShowFx.animate(d, ShowFx.itemPose(
                new Vector3f(0, 0.25f, 0),
                new Quaternionf().rotateY(yaw), 1f), 14));
        BlockState ground = l.m_8055_(spot.m_7495_());
        l.m_5594_(null, spot, SoundEvents.f_144206_, SoundSource.BLOCKS, 1f, 0.6f);
        // Five dust bursts, at ticks 1, 4, 7, 10 and 13.
        for (int k = 0; k < 5; k++) {
            ShowFx.later(1 + k * 3, () -> {
                // The ground state is captured at placement. No block particles appear if it was
                // air.
                if (!ground.m_60795_()) l.m_8767_(new BlockParticleOption(
                        ParticleTypes.f_123794_, ground), spot.m_123341_() + 0.5, spot.m_123342_() + 0.05,
                        spot.m_123343_() + 0.5, 6, 0.3, 0.02, 0.3, 0.05);
                l.m_8767_(ParticleTypes.f_123746_, spot.m_123341_() + 0.5,
                        spot.m_123342_() + 0.3, spot.m_123343_() + 0.5, 2, 0.2, 0.1, 0.2, 0.02);
            });
        }
        ShowFx.later(15, () -> {
            ShowFx.remove(d);
            // The head block is placed only if the stele still belongs to this owner and the spot
            // is still empty.
            if (!owner.equals(STELES.get(spot)) || !l.m_8055_(spot).m_60795_()) return;
            l.m_7731_(spot, Blocks.f_50316_
                    .m_49966_().m_61124_(SkullBlock.f_56314_,
                            RotationSegment.m_246374_(p.m_146908_() + 180f)), 3);
            if (l.m_7702_(spot) instanceof SkullBlockEntity sk) {
                sk.m_59769_(profile);
            }
            l.m_5594_(null, spot, SoundEvents.f_12447_, SoundSource.BLOCKS, 1f, 0.7f);
        });
        return at;
    }


    // ── Ankh: reerguer o dono de uma estela ────────────────────────────────

    /** Ankh usado numa estela: revive o dono dela. */
    public static boolean ankh(ServerPlayer user, BlockPos pos) {
        return reviveStele(user, pos);
    }

    public static boolean isStele(BlockPos pos) {
        return STELES.containsKey(pos);
    }

    /** A estela mais próxima a {@code at} dentro do raio, de quem está down. */
    public static BlockPos steleNear(BlockPos at, double r) {
        // Only steles whose owner is still down qualify. Ties keep the first entry iterated, and
        // the result is null if none is in range.
        BlockPos best = null;
        for (var en : STELES.entrySet()) {
            if (!DOWN.contains(en.getValue())) continue;
            if (!en.getKey().m_123314_(at, r)) continue;
            if (best == null || en.getKey().m_123331_(at) < best.m_123331_(at)) best = en.getKey();
        }
        return best;
    }

    public static UUID steleOwner(BlockPos pos) {
        return STELES.get(pos);
    }

    /** Revive o dono da estela em {@code pos}, se estiver online e derrubado. */
    public static boolean reviveStele(ServerPlayer user, BlockPos pos) {
        UUID id = STELES.get(pos);
        if (id == null) {
            user.m_5661_(WSLang.c("conquest.ankh_no_stele"), true);
            return false;
        }
        ServerPlayer t = user.m_20194_().m_6846_().m_11259_(id);

        // The stele stays in place, so the Ankh can be used again once the owner is online and
        // down.
        if (t == null || !DOWN.contains(id)) {
            user.m_5661_(WSLang.c("conquest.ankh_absent"), true);
            return false;
        }
        // The entry and block are removed before the revive, and the owner leaves DOWN. The owner
        // stands up at the stele's own position.
        STELES.remove(pos);
        user.m_284548_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        // ergue o caído ali mesmo — reviveAt já dá vida cheia + resistência + FX
        DOWN.remove(id);
        reviveAt(t, pos);
        ConquestFx.phoenix(user.m_284548_(), t);
        for (ServerPlayer o : user.m_284548_().m_6907_()) {
            o.m_213846_(WSLang.c("conquest.ankh_used",
                    user.m_36316_().getName(), t.m_36316_().getName()));
        }
        return true;
    }


    // ── Frasco de vida: dá +1 vida a alguém (inclusive si mesmo) ───────────

    /**
     * Usa um Frasco de Vida: concede +1 vida a {@code target}.
     * Não consome o item. Só funciona com {@code user} dentro da dimensão e
     * {@code target} participante da Conquista.
     */
    public static boolean vial(ServerPlayer user, ServerPlayer target) {
        // Only the user's dimension is checked, not the target's.
        if (!ConquestManager.inDim(user) || !ConquestManager.member(target.m_20148_())) {
            user.m_5661_(WSLang.c("conquest.only_here"), true);
            return false;
        }
        // There is no cap. A target with no entry gets 1.
        LIVES.merge(target.m_20148_(), 1, Integer::sum);
        peak(target.m_20148_());

        // FX do "coração ganho" + ícone no HUD do alvo
        target.m_284548_().m_5594_(null, target.m_20183_(),
                SoundEvents.f_11739_,
                SoundSource.PLAYERS, 1f, 1.4f);
        target.m_284548_().m_8767_(
                ParticleTypes.f_123750_,
                target.m_20185_(), target.m_20186_() + 2.0, target.m_20189_(), 6, 0.4, 0.3, 0.4, 0.0);
        ScreenFxPacket.heart(target);
        target.m_213846_(WSLang.c("conquest.vial_gained", lives(target.m_20148_())));
        // Self-use sends only the gained message. The check compares references.
        if (user != target) {
            user.m_213846_(WSLang.c("conquest.vial_given",
                    target.m_36316_().getName()));
        }
        return true;
    }


    // ── Rally do clã: respawn coletivo no estandarte ───────────────────────

    /**
     * Planta o estandarte do clã em {@code clicked + face}. O rally fica marcado
     * até o estandarte ser quebrado ({@link #rallyBroken} mata o respawn).
     */
    public static boolean rally(ServerPlayer p, BlockPos clicked,
            Direction face) {
        ServerLevel l = p.m_284548_();
        // The banner goes in the block on the clicked face.
        BlockPos at = clicked.m_121945_(face);
        if (!ConquestManager.inDim(p)
                || ConquestManager.phase() != ConquestManager.Phase.RUN) {
            p.m_5661_(WSLang.c("conquest.only_here"), true);
            return false;
        }
        // Only the top face is accepted, with two free blocks: the target and the one above.
        if (face != Direction.UP
                || !l.m_8055_(at).m_60795_() || !l.m_8055_(at.m_7494_()).m_60795_()) {
            p.m_5661_(WSLang.c("conquest.rally_floor"), true);
            return false;
        }
        // só se planta rally num andar já concluído
        if (!ConquestRun.floorFinishedAt(at)) {
            p.m_5661_(WSLang.c("conquest.rally_not_done"), true);
            return false;
        }
        // Only one rally exists at a time. The old banner is removed only if that block is still a
        // standard banner.
        if (rally != null && StandardBannerBlockEntity.is(l.m_8055_(rally))) {
            l.m_7731_(rally, Blocks.f_50016_.m_49966_(), 3);
        }
        StandardBannerBlockEntity.place(l, at, p);
        rally = at.m_7949_();
        rallyOwner = p.m_20148_();
        // o estandarte pode ser quebrado
        ConquestRun.allowBreak(at);
        l.m_5594_(null, at, SoundEvents.f_12355_.m_203334_(),
                SoundSource.PLAYERS, 0.5f, 1.5f);
        for (ServerPlayer o : l.m_6907_()) {
            o.m_213846_(WSLang.c("conquest.rally_set",
                    p.m_36316_().getName()));
        }
        return true;
    }

    /** O rally, se foi {@code id} quem o plantou; senão null. */
    public static BlockPos rallyOf(UUID id) {
        // The rally is returned only to the player who planted it.
        return rally != null && id.equals(rallyOwner) ? rally : null;
    }

    /** Bloco quebrado: desfaz o rally e a estela nessa posição. */
    static void rallyBroken(BlockPos pos) {
        // With no rally this never matches.
        if (pos.equals(rally)) {
            rally = null;
            rallyOwner = null;
        }
        // A stele at the same position is dropped as well.
        STELES.remove(pos);
    }

}
