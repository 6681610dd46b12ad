package com.torlavel.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Musique du crawl, pilotée par un contexte (nom d'état) : un fichier ogg du
 * mod s'il existe, sinon une musique vanilla proche. Fondu de 2 s à chaque
 * transition, et quelques secondes de silence entre deux morceaux.
 */
@Mod.EventBusSubscriber(modid = "torlavel", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ConquestMusicClient {
	/**
	 * Both fade-in and fade-out step by target/FADE per tick, so a full fade takes 40 ticks.
	 */
	private static final int FADE = 40; // ticks (2 s)

	private ConquestMusicClient() {
	}

	private static String ctx = "";
	private static Track playing;
	private static int gap;
	private static final RandomSource RNG = RandomSource.m_216327_();

	/** Bascule vers un nouveau contexte musical avec fondu (clé = nom d'état). */
	public static void set(String c) {
		if (c == null) {
			c = "";
		}
		// Setting the same context again leaves the current track playing.
		if (c.equals(ctx)) {
			return;
		}
		ctx = c;
		if (playing != null) {
			playing.fadeOut();
		}
		playing = null;
		// With no gap, a new track for the new context is queued on the next tick while the old
		// one fades out.
		gap = 0;
	}

	@SubscribeEvent
	public static void onTick(TickEvent.ClientTickEvent e) {
		if (e.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		// An empty context means no crawl music, and vanilla music is left alone.
		if (ctx.isEmpty() || mc.f_91073_ == null) {
			return;
		}
		mc.m_91397_().m_120186_(); // la musique vanilla n'enjambe pas
		// A finished or inactive track is only dropped after started is set. The tick that queues
		// it is ignored, so the sound engine has time to start it. The silence that follows lasts
		// 60–139 ticks.
		if (playing != null && (playing.m_7801_() || !mc.m_91106_().m_120403_(playing))) {
			if (playing.started) { // mort/fondu terminé : trou de silence
				playing = null;
				gap = 60 + RNG.m_188503_(80);
			}
		}
		if (playing == null) {
			if (gap > 0) {
				gap--;
				return;
			}
			playing = track(ctx);
			if (playing != null) {
				mc.m_91106_().m_120367_(playing);
			}
		} else {
			// Set on the first tick after queuing, whether or not the engine has started the sound
			// yet.
			playing.started = true; // joué effectivement (anti-mort-au-démarrage)
		}
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
		set(""); // fondu de sortie du morceau en cours
	}

	/** Choisit un morceau du contexte : un ogg si la ressource existe (suffixes
	 *  _2/_3/_4 possibles), sinon un morceau vanilla aux identités proches. */
	private static Track track(String c) {
		List<ResourceLocation> files = new ArrayList<>();
		addFiles(files, c);
		// A fortress_ context with no own files falls back to the plain fortress set.
		if (files.isEmpty() && c.startsWith("fortress_"))
			addFiles(files, "fortress"); // jeu de base des forteresses
		if (!files.isEmpty()) {
			// One of the up to four variants is picked at random.
			return new Track(files.get(RNG.m_188503_(files.size())), null);
		}
		return new Track(null, vanilla(c));
	}

	/** Ajoute {@code <c>.ogg}, {@code <c>_2.ogg}… s'ils existent dans les sons. */
	private static void addFiles(List<ResourceLocation> out, String c) {
		ResourceManager rm = Minecraft.m_91087_().m_91098_();
		for (int i = 1; i <= 4; i++) {
			// The first file has no suffix, and the others are _2 to _4.
			String name = "music/conquest/" + c + (i == 1 ? "" : "_" + i);
			// Existence is checked on the full sounds/… .ogg path, but the stored location omits
			// both, as Sound expects.
			if (rm.m_213713_(new ResourceLocation("torlavel", "sounds/" + name + ".ogg")).isPresent()) {
				out.add(new ResourceLocation("torlavel", name));
			}
		}
	}

	private static SoundEvent vanilla(String c) {
		Holder<SoundEvent> h = switch (c) {
			case "boss" -> SoundEvents.f_12150_;
			case "warlord_boss" -> SoundEvents.f_12154_;
			case "warlord" -> SoundEvents.f_12156_;
			case "camp" -> SoundEvents.f_184223_;
			case "garden" -> SoundEvents.f_271257_;
			case "trap" -> SoundEvents.f_12154_;
			case "altar", "fortress_rift" -> SoundEvents.f_12151_;
			case "fortress_desert" -> SoundEvents.f_283840_;
			case "fortress_ruins" -> SoundEvents.f_184222_;
			case "fortress_nether" -> SoundEvents.f_12157_;
			case "fortress_frost" -> SoundEvents.f_184224_;
			default ->
				c.startsWith("fortress") ? SoundEvents.f_215729_ : SoundEvents.f_184223_;
		};
		return h.m_203334_();
	}

	/** Instance de son musical avec fondu d'entrée et de sortie. */
	private static final class Track extends AbstractTickableSoundInstance {
		private final ResourceLocation file;
		private float target = 1f;
		private boolean out;
		boolean started;

		Track(ResourceLocation file, SoundEvent vanilla) {
			// When a file is given, this event only acts as a placeholder, because m_6775_
			// replaces the sound with the file.
			super(vanilla != null ? vanilla
					: SoundEvent.m_262824_(
							new ResourceLocation("torlavel", "music.conquest")),
					SoundSource.MUSIC, RandomSource.m_216327_());
			this.file = file;
			this.f_119578_ = false;
			this.f_119579_ = 0;
			this.f_119573_ = 0.01f; // montée progressive à chaque tick
			this.f_119582_ = true;
			this.f_119580_ = SoundInstance.Attenuation.NONE;
		}

		void fadeOut() {
			out = true;
		}

		@Override
		public WeighedSoundEvents m_6775_(SoundManager soundManager) {
			if (file == null) {
				return super.m_6775_(soundManager);
			}
			// Fichier du resource pack : streamé en continu (gros morceaux).
			this.f_119570_ = new Sound(
					file.toString(), ConstantFloat.m_146458_(1f), ConstantFloat.m_146458_(1f), 1,
					Sound.Type.FILE, true, false, 16);
			return new WeighedSoundEvents(this.m_7904_(), null);
		}

		@Override
		public void m_7788_() {
			if (out) {
				this.f_119573_ -= target / FADE;
				// Stops once the volume falls to the 0.01 it started from.
				if (this.f_119573_ <= 0.01f) {
					this.m_119609_();
				}
			} else if (this.f_119573_ < target) {
				this.f_119573_ = Math.min(target, this.f_119573_ + target / FADE);
			}
		}
	}
}
