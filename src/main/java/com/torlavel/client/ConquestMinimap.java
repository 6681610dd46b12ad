package com.torlavel.client;

import com.mojang.math.Axis;
import com.torlavel.i18n.WSLang;
import com.torlavel.network.ConquestMinimapPacket;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Mini-map du crawl — « Conquest Clarity » : panneau glassmorphism, étage en
 * Cinzel, salles-tuiles icônées, bordures-vignettes, le joueur en flèche.
 * Les salles encore couvertes ({@code kind = -1}) montrent un simple encart
 * tireté. Placée sous la barre ConquestHud et l'Event Feed.
 */
@OnlyIn(Dist.CLIENT)
public final class ConquestMinimap implements IGuiOverlay {
	/**
	 * Single instance, so the overlay registration and the static packet state below are shared.
	 */
	public static final ConquestMinimap INSTANCE = new ConquestMinimap();

	private ConquestMinimap() {
	}

	private static ConquestMinimapPacket data;
	private static long at;

	public static void receive(ConquestMinimapPacket p) {
		// A packet with show unset clears the map. The timestamp is refreshed either way, and the
		// self position is reset until a self dot is found again.
		data = p.show ? p : null;
		at = System.currentTimeMillis();
		hasSelf = false;
		Minecraft mc = Minecraft.m_91087_();
		if (data == null || mc.f_91074_ == null)
			return;
		for (ConquestMinimapPacket.Dot d : data.dots)
			if (d.self()) {
				// Keeps the packet's grid position of the local player together with the world
				// position at receipt, so render can extrapolate movement between packets.
				selfX = d.x();
				selfZ = d.z();
				recvX = mc.f_91074_.m_20185_();
				recvZ = mc.f_91074_.m_20189_();
				hasSelf = true;
			}
	}

	private static float smoothY = -1;
	private static float selfX, selfZ;
	private static double recvX, recvZ;
	private static boolean hasSelf;

	// Index des types de salle ↔ noms d'icône.
	private static final String[] ROOMS = { "entrance", "stairs", "combat", "gallery", "chest", "secret", "altar",
			"prisoner", "elite", "trap", "chapel_grace", "chapel_taint", "enchant", "warforge" };

	private static final int CHEST = 4, ELITE = 8;

	private static final int W = 130, MAP_W = W - 12;

	@Override
	public void render(ForgeGui gui, GuiGraphics g, float pt, int screenW, int screenH) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || data == null
				|| System.currentTimeMillis() - at > 3000) {
			smoothY = -1;
			return;
		}
		Font font = mc.f_91062_;
		ConquestMinimapPacket d = data;
		// Clamped to 1 so an empty grid never divides by zero.
		int gw = Math.max(1, d.w), gh = Math.max(1, d.h);
		final int mw = 100, maxH = 110;
		// Cell size fits the grid into 100×110 px, capped at 22. For example, a 5×4 grid gives
		// min(22, 20, 27.5) = 20, so mapH = max(40, 80 + 18) = 98 and ph = 122.
		float cell = Math.min(22f, Math.min((float) mw / gw, (float) maxH / gh));
		int mapH = Math.max(40, Math.round(cell * gh) + 18);
		int ph = 24 + mapH;
		// Sous la barre d'étage et l'Event Feed ; remontée si l'écran est trop bas.
		int target = Math.max(Math.max(ConquestHud.bottom(), EventFeedOverlay.bottom()) + 6, 28);
		// If the panel would reach into the bottom 60 px, it is raised, but never above y = 4.
		if (target + ph > screenH - 60)
			target = Math.max(4, screenH - 60 - ph);
		// Eases 15 % of the remaining distance each frame. A negative value means no previous
		// position, so the panel jumps straight to target.
		smoothY = smoothY < 0 ? target : smoothY + (target - smoothY) * 0.15f;
		int x = 4, y = Math.round(smoothY);

		ConquestHudKit.panel(g, x, y, W, ph);
		ConquestHudKit.icon(g, "icon_stairs", x + 7, y + 5, 0xE8BE60);
		String title = WSLang.t("conquest.minimap.title", d.floor + 1, d.floors).toUpperCase(Locale.ROOT);
		ConquestHudKit.drawMid(g, font, title, ConquestHudKit.CINZEL, x + 20, y + 10, 0xE8BE60, true,
				Math.min(1.35f, (W - 50f) / Math.max(1, ConquestHudKit.width(font, title, ConquestHudKit.CINZEL))));
		ConquestHudKit.drawMid(g, font, "N", ConquestHudKit.INTER_BOLD, x + W - 25, y + 9, 0x3FC8C0, false,
				1f);
		ConquestHudKit.icon(g, "icon_compass", x + W - 16, y + 4, 0x3FC8C0);

		int mx = x + 6, my = y + 18;
		// Zone de carte : fond sombre translucide + grille très discrète.
		g.m_280509_(mx, my, mx + MAP_W, my + mapH, ConquestHudKit.argb(0x080A12, 0.78f));
		for (int gxx = 8; gxx < MAP_W; gxx += 8)
			g.m_280509_(mx + gxx, my, mx + gxx + 1, my + mapH, ConquestHudKit.argb(0xFFFFFF, 0.04f));
		for (int gyy = 8; gyy < mapH; gyy += 8)
			g.m_280509_(mx, my + gyy, mx + MAP_W, my + gyy + 1, ConquestHudKit.argb(0xFFFFFF, 0.04f));

		// Grille des salles centrée dans la zone de carte.
		float ox = mx + (MAP_W - cell * gw) / 2f;
		float oy = my + (mapH - cell * gh) / 2f;

		float sx = Float.NaN, sz = Float.NaN;
		if (hasSelf) {
			// Adds the player's world movement since the last packet, counted as 24 blocks per
			// grid unit, so the arrow moves between updates.
			sx = selfX + (float) ((mc.f_91074_.m_20185_() - recvX) / 24.0);
			sz = selfZ + (float) ((mc.f_91074_.m_20189_() - recvZ) / 24.0);
		}

		// Liens : raccourcis aux bords des tuiles, plein si ouvert, tireté sinon.
		for (ConquestMinimapPacket.Link l : d.links) {
			// Links that name a room index past the list are skipped.
			if (l.a() >= d.rooms.size() || l.b() >= d.rooms.size())
				continue;
			ConquestMinimapPacket.Room a = d.rooms.get(l.a());
			ConquestMinimapPacket.Room b = d.rooms.get(l.b());
			float ax = ox + a.x() * cell, az = oy + a.z() * cell;
			float bx = ox + b.x() * cell, bz = oy + b.z() * cell;
			// The corridor follows the dominant axis and is shortened by half a tile at each end,
			// so it starts at the tile edges rather than the centres.
			if (Math.abs(bx - ax) >= Math.abs(bz - az)) {
				float s = Math.signum(bx - ax);
				ax += s * tile(a.sx(), cell) / 2f;
				bx -= s * tile(b.sx(), cell) / 2f;
			} else {
				float s = Math.signum(bz - az);
				az += s * tile(a.sz(), cell) / 2f;
				bz -= s * tile(b.sz(), cell) / 2f;
			}
			corridor(g, ax, az, bx, bz, l.open());
		}

		// Salles : fond translucide + cadre texturé teintés selon l'état.
		for (ConquestMinimapPacket.Room r : d.rooms) {
			float cx = ox + r.x() * cell, cz = oy + r.z() * cell;
			float tw = tile(r.sx(), cell), th = tile(r.sz(), cell);
			float x1 = cx - tw / 2, z1 = cz - th / 2;
			if (r.kind() < 0) {
				// Inexploré : juste un contour tireté, l'intérieur reste du fond.
				dashedBox(g, x1, z1, tw, th, 0xFF6E7488);
				ConquestHudKit.icon(g, "room_unknown", cx - 5, cz - 5, 0x828AA0);
				continue;
			}
			// The current room is found in grid units: the player lies within half the room's size
			// from its centre on both axes.
			boolean here = !Float.isNaN(sx) && Math.abs(sx - r.x()) <= r.sx() / 2f
					&& Math.abs(sz - r.z()) <= r.sz() / 2f;
			int bg, edge, ic, glow = -1;
			// Branch order sets priority: an uncleared elite stays red even when the player is
			// inside it, and the current room beats chest and cleared colours.
			if (r.kind() == ELITE && !r.cleared()) {
				bg = 0x3A161A;
				edge = ic = glow = 0xEB5A5A; // rouge vif : salle élite non vidée
			} else if (here) { // salle actuelle : vert + halo
				bg = 0x183C3E;
				edge = ic = 0x3FC8C0;
				glow = 0x3FC8C0;
			} else if (r.kind() == CHEST) {
				bg = 0x28220F;
				edge = ic = 0xE8BE60; // coffre = ambre, toujours lisible
			} else if (r.cleared()) {
				bg = 0x1E3432;
				edge = 0x5A8C82;
				ic = 0x96BEB4;
			} else {
				bg = 0x262B34;
				edge = ic = 0x8A93A6;
			}
			// -1 means no glow; real colours are RGB without alpha, so they are never negative.
			if (glow >= 0) { // halo derrière la tuile
				// The glow is scaled by 32/14 of the tile, so a 14 px tile gets a 32 px glow.
				float gwid = tw * 32f / 14f, ghei = th * 32f / 14f;
				ConquestHudKit.blit(g, ConquestHudKit.tex("tile_glow"), cx - gwid / 2, cz - ghei / 2, gwid, ghei, 32, 32, glow, 0.6f);
			}
			ConquestHudKit.nine(g, ConquestHudKit.tex("tile_fill"), x1, z1, tw, th, 16, 6, bg, 0.96f);
			ConquestHudKit.nine(g, ConquestHudKit.tex("tile_frame"), x1, z1, tw, th, 16, 6, edge, 1f);
			// Kinds beyond the icon table still get a tile but no icon.
			if (r.kind() < ROOMS.length)
				ConquestHudKit.icon(g, "room_" + ROOMS[r.kind()], cx - 5, cz - 5, ic);
		}

		// Points des autres joueurs.
		g.m_280168_().m_85836_();
		// Pushes the dots and arrow forward in depth so the tiles never cover them.
		g.m_280168_().m_252880_(0, 0, 200); // au-dessus des tuiles
		for (ConquestMinimapPacket.Dot p : d.dots) {
			if (p.self())
				continue;
			float px = ox + p.x() * cell, pz = oy + p.z() * cell;
			ConquestHudKit.fill(g, px - 2.25f, pz - 2.25f, px + 2.25f, pz + 2.25f, 0xFF000000);
			ConquestHudKit.fill(g, px - 1.75f, pz - 1.75f, px + 1.75f, pz + 1.75f, 0xFF3FC8C0);
		}
		// Joueur : flèche orientée selon le regard, clampée dans la zone de carte.
		if (!Float.isNaN(sx)) {
			// Clamped 2 px inside the map area, so a player outside the grid stays visible at the
			// edge.
			float px = Mth.m_14036_(ox + sx * cell, mx + 2, mx + MAP_W - 2);
			float pz = Mth.m_14036_(oy + sz * cell, my + 2, my + mapH - 2);
			float yaw = Mth.m_14189_(pt, mc.f_91074_.f_19859_, mc.f_91074_.m_146908_());
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(px, pz, 0);
			g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(yaw + 180f)); // s'oriente
			ConquestHudKit.blit(g, ConquestHudKit.tex("player_arrow"), -4f, -4f, 8f, 8f, 16, 16, 0xFFFFFF, 1f);
			g.m_280168_().m_85849_();
		}
		g.m_280168_().m_85849_();
	}

	/** Côté d'une salle-tuile en pixels, au moins 15. */
	private static float tile(float cells, float cell) {
		// For example, with a 20 px cell, a 1-cell room gives max(15, 14) = 15 and a 2-cell room
		// gives 34.
		return Math.max(15f, cells * cell - 6f);
	}

	/** Couloir entre deux tuiles-salles : trait plein si ouvert, tireté sinon. */
	private static void corridor(GuiGraphics g, float ax, float az, float bx, float bz, boolean open) {
		int col = open ? 0xFFAAB2C4 // couloir ouvert : clair
				: 0xFF5A6070; // couloir fermé : sombre
		boolean horiz = Math.abs(bx - ax) >= Math.abs(bz - az);
		if (open) { // accès libre (porte ouverte) : trait plein
			if (horiz)
				ConquestHudKit.fill(g, Math.min(ax, bx), az - .75f, Math.max(ax, bx), az + .75f, col);
			else
				ConquestHudKit.fill(g, ax - .75f, Math.min(az, bz), ax + .75f, Math.max(az, bz), col);
			return;
		}
		float from = horiz ? Math.min(ax, bx) : Math.min(az, bz);
		float to = horiz ? Math.max(ax, bx) : Math.max(az, bz);
		// Dashes are 2 px drawn and 2 px skipped, with the last dash cut at the end point.
		for (float t = from; t < to; t += 4f) {
			float e = Math.min(t + 2f, to);
			if (horiz)
				ConquestHudKit.fill(g, t, az - .75f, e, az + .75f, col);
			else
				ConquestHudKit.fill(g, ax - .75f, t, ax + .75f, e, col);
		}
	}

	/** Contour en pointillés d'un demi-pixel d'épaisseur. */
	private static void dashedBox(GuiGraphics g, float x, float y, float w, float h, int col) {
		// Dashes are 1.5 px every 3 px on each side, trimmed so they stay inside the box.
		for (float t = 0; t < w; t += 3) {
			float e = Math.min(t + 1.5f, w);
			ConquestHudKit.fill(g, x + t, y, x + e, y + .5f, col);
			ConquestHudKit.fill(g, x + t, y + h - .5f, x + e, y + h, col);
		}
		for (float t = 0; t < h; t += 3) {
			float e = Math.min(t + 1.5f, h);
			ConquestHudKit.fill(g, x, y + t, x + .5f, y + e, col);
			ConquestHudKit.fill(g, x + w - .5f, y + t, x + w, y + e, col);
		}
	}
}
