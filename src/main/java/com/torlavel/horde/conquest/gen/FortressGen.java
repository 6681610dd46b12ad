package com.torlavel.horde.conquest.gen;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Générateur d'une forteresse de Conquête, en coordonnées gabarit (le monde = origine + gabarit).
 *
 * <p>Plan : une île flottante (surface à y 39) porte un bâtiment à étages. Les salles occupent une
 * grille de cases de {@value #CELL} blocs qui commence à x = z = {@value #G0} ; l'étage {@code k} a
 * son sol à {@code y0 = 40 + 8k}, sa voûte à {@code y0 + 7}, et chaque étage supérieur est un
 * rectangle de cases inclus dans celui du dessous. Chaque étage a une salle d'entrée (au-dessus de
 * l'escalier de l'étage inférieur, ou face au pont pour le rez-de-chaussée), un escalier fermé par
 * une grille ({@link Floor#lock}) jusqu'à ce que l'objectif soit rempli, et des portes à barreaux
 * ({@link Gate}) entre salles voisines. Le sommet est le toit du dernier étage. Devant, un pont
 * part vers +z jusqu'à {@link #bridgeZ} ; un jardin borde le bâtiment côté +x.
 *
 * <p>Tout est tiré d'un {@link Random} de la graine : même graine, mêmes objectifs, même thème,
 * mêmes variantes de salles → même forteresse.
 */
public final class FortressGen {

    /** Début de la grille des salles (x et z). */
    static final int G0 = 26;
    /** Taille d'une case de salle. */
    static final int CELL = 24;
    /** Sol du rez-de-chaussée ; la surface de l'île est juste en dessous. */
    static final int GROUND_Y = 40;
    /** Hauteur d'un étage. */
    static final int FH = 8;

    public enum Kind {
        ENTRANCE, STAIRS, COMBAT, GALLERY, CHEST, SECRET, ALTAR, PRISONER, ELITE, TRAP,
        CHAPEL_GRACE, CHAPEL_TAINT, ENCHANT, WARFORGE
    }

    public enum Objective { CLEAR, TIMED, ELITE, ALTAR, PRISONER, TRAP }

    /** Variante de salle tirée et son quart de tour (0..3, sens horaire). */
    public record Placement(RoomVariant variant, int rot) {}

    /**
     * Disposition : chance (%) d'une salle au trésor et d'une salle secrète par étage, chance (%)
     * de chaque salle utilitaire, leur nombre maximal, et les poids enchant / chapel_grace /
     * chapel_taint / warforge.
     */
    public record Layout(int treasure, int secret, int utility, int utilityCount, int[] utilWeights) {
        public static final Layout DEFAULT = new Layout(35, 10, 55, 2, new int[]{3, 6, 2, 2});
    }

    /** Tirage d'une variante pour une salle ; null = le générateur dessine la salle lui-même. */
    @FunctionalInterface
    public interface Picker {
        Placement pick(Kind kind, int sx, int sz, String theme, Random rng);
    }

    @FunctionalInterface
    public interface Visitor {
        void accept(int x, int y, int z, BlockState s);
    }

    /** Bloc posé après tous les autres (torche, lanterne, feu, lave…) ; {@code connect} : sa forme est recalculée. */
    public record Attach(int x, int y, int z, BlockState state, boolean connect) {}

    /** Tirage des variantes (branché par ConquestRooms.install). */
    public static Picker picker;
    /** Disposition lue dans la config (ConquestRooms.install). */
    public static Layout layout = Layout.DEFAULT;

    /** Nombre d'étages de la forteresse de rang {@code n} : 2, puis 3 à partir de la 4e, 4 à partir de la 7e. */
    public static int floorsFor(int n) {
        return Math.max(2, Math.min(4, 2 + (Math.max(1, n) - 1) / 3));
    }

    /* ───────────────────────── types ───────────────────────── */

    /** Une salle : intérieur [a0..a1]×[b0..b1], sol à y0, voûte à y0 + 7. */
    public static final class Room {
        public final Kind kind;
        public final int k;
        final int i, j;
        public final int cx, cz, y0, sx, sz;
        /** Portes de la salle, par côté : {signe x, signe z} (ex. {1, 0} = mur est). */
        public final List<int[]> doors = new ArrayList<>();

        Room(Kind kind, int k, int i, int j, int cx, int cz, int y0, int sx, int sz) {
            this.kind = kind;
            this.k = k;
            this.i = i;
            this.j = j;
            this.cx = cx;
            this.cz = cz;
            this.y0 = y0;
            this.sx = sx;
            this.sz = sz;
        }

        public int a0() { return cx - sx / 2; }
        public int a1() { return a0() + sx - 1; }
        public int b0() { return cz - sz / 2; }
        public int b1() { return b0() + sz - 1; }

        boolean hasDoor(int dx, int dz) {
            for (int[] d : doors) if (d[0] == dx && d[1] == dz) return true;
            return false;
        }
    }

    /** Porte à barreaux entre deux salles voisines ; {@code a} est du côté bas (x ou z). */
    public static final class Gate {
        public final Room a, b;
        final boolean alongX;
        final int plane;
        public final List<int[]> bars = new ArrayList<>();

        Gate(Room a, Room b, boolean alongX, int plane) {
            this.a = a;
            this.b = b;
            this.alongX = alongX;
            this.plane = plane;
        }

        /** Ce bloc (gabarit) est un barreau de la porte. */
        public boolean contains(int x, int y, int z) {
            for (int[] p : bars) if (p[0] == x && p[1] == y && p[2] == z) return true;
            return false;
        }

        /** La salle du côté de ce point (gabarit). */
        public Room sideOf(double x, double z) {
            double c = (alongX ? x : z);
            return c < plane + 0.5 ? a : b;
        }
    }

    /** Un étage : rectangle de cases (ox, oz, w, h), salles, portes, objectif et grille de l'escalier. */
    public static final class Floor {
        public final int k;
        public final Objective objective;
        public final int ox, oz, w, h;
        public final List<Room> rooms = new ArrayList<>();
        public final List<Gate> gates = new ArrayList<>();
        /** Barreaux qui ferment l'escalier vers l'étage suivant (ou le sommet). */
        public final List<int[]> lock = new ArrayList<>();

        Floor(int k, Objective objective, int ox, int oz, int w, int h) {
            this.k = k;
            this.objective = objective;
            this.ox = ox;
            this.oz = oz;
            this.w = w;
            this.h = h;
        }

        /** La première salle de ce type, ou null. */
        public Room room(Kind kind) {
            for (Room r : rooms) if (r.kind == kind) return r;
            return null;
        }

        Room at(int i, int j) {
            for (Room r : rooms) if (r.i == i && r.j == j) return r;
            return null;
        }
    }

    /**
     * Un côté de l'emprise d'un étage, en coordonnées de façade : {@code u} le long du mur (0 ≤ u &lt; L),
     * {@code n} vers l'extérieur (0 = rangée du mur, −1 dedans, 1, 2 dehors). Côté 0 = +z (façade du
     * pont, u vers +x), 1 = +x, 2 = −z, 3 = −x. Les cases protégées (salles, portes, escaliers…) ne
     * sont jamais écrites ; {@code put} saute en plus la plage [skip0, skip1] (l'entrée).
     */
    public final class Side {
        final int kind;
        final int[] fp;
        public final int L;
        public int skip0 = Integer.MAX_VALUE, skip1 = Integer.MIN_VALUE;

        public Side(int kind, int[] fp) {
            this.kind = kind & 3;
            this.fp = fp;
            this.L = (this.kind % 2 == 0) ? fp[1] - fp[0] + 1 : fp[3] - fp[2] + 1;
        }

        public int px(int u, int n) {
            return switch (kind) {
                case 0 -> fp[0] + u;
                case 1 -> fp[1] + n;
                case 2 -> fp[1] - u;
                default -> fp[0] - n;
            };
        }

        public int pz(int u, int n) {
            return switch (kind) {
                case 0 -> fp[3] + n;
                case 1 -> fp[3] - u;
                case 2 -> fp[2] - n;
                default -> fp[2] + u;
            };
        }

        public void put(int u, int y, int n, BlockState s) {
            if (u < 0 || u >= L || (u >= skip0 && u <= skip1)) return;
            set(px(u, n), y, pz(u, n), s);
        }

        public void force(int u, int y, int n, BlockState s) {
            if (u < 0 || u >= L) return;
            set(px(u, n), y, pz(u, n), s);
        }

        /** Le mur est plein sur deux rangs derrière la façade : on peut y creuser n = 0 et garnir n = −1. */
        public boolean deep(int u, int y) {
            if (u < 0 || u >= L) return false;
            for (int n = -1; n >= -2; n--) {
                int x = px(u, n), z = pz(u, n);
                if (empty(x, y, z) || kept(x, y, z)) return false;
            }
            return true;
        }
    }

    /* ───────────────────────── état ───────────────────────── */

    public final int n;
    public final FortressTheme theme;
    private final boolean boss;
    public final int floorsCount;
    /** Grille du rez-de-chaussée, en cases. */
    public final int gw, gh;
    public final int sizeX, sizeY, sizeZ;
    /** Bout du pont (côté +z), à hauteur des pieds. */
    public int bridgeX, bridgeY, bridgeZ;
    /** Centre du sommet : bloc du toit. */
    public int summitX, summitY, summitZ;
    public double summitR;
    /** Centre du jardin (y 40). */
    public int gardenX, gardenZ;

    public final List<Floor> floors = new ArrayList<>();
    public final List<Room> rooms = new ArrayList<>();
    public final List<Attach> attach = new ArrayList<>();
    /** Blocs dont la forme dépend des voisins (barreaux, barrières). */
    public final List<int[]> connectables = new ArrayList<>();
    public final List<int[]> chests = new ArrayList<>();
    /** Coffres enterrés du jardin (y 38). */
    public final List<int[]> gardenChests = new ArrayList<>();
    /** Bouchons fêlés des salles secrètes : {x, y0 + 1, z} au bas du milieu du bouchon. */
    public final List<int[]> crackedWalls = new ArrayList<>();
    /** Dalles piégées (bloc du sol). */
    public final List<int[]> trapTiles = new ArrayList<>();
    /** Distributeurs des salles piégées (murs ouest et est, y0 + 2). */
    public final List<int[]> dispensers = new ArrayList<>();
    /** {x, y, z, code, côté} : 0/1 sanctuaires, 2 forge, 3 bibliothèque, 4..7 blocs d'Iron's Spells ; côté = mur (valeur 2D). */
    public final List<int[]> utilities = new ArrayList<>();
    /** Alcôve : {porte x, y, z, pèlerin x, y, z, étage, sortie x, z} ; null si aucune. */
    public int[] nook;
    /** Chambre forte : {porte x, y, z, coffre x, y, z, étage, sortie x, z, dx, dz} (d = de la salle vers la chambre). */
    public int[] vault;

    private final short[] cells;
    private final BitSet keep;
    private final List<BlockState> pal = new ArrayList<>();
    private final Map<BlockState, Short> palIdx = new HashMap<>();

    /* ───────────────────────── accès ───────────────────────── */

    public boolean in(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ;
    }

    private int idx(int x, int y, int z) {
        return (y * sizeZ + z) * sizeX + x;
    }

    /** Bloc du gabarit, ou null (vide / hors gabarit). */
    public BlockState get(int x, int y, int z) {
        if (!in(x, y, z)) return null;
        int v = cells[idx(x, y, z)];
        return v == 0 ? null : pal.get(v - 1);
    }

    public boolean empty(int x, int y, int z) {
        return get(x, y, z) == null;
    }

    boolean kept(int x, int y, int z) {
        return in(x, y, z) && keep.get(idx(x, y, z));
    }

    /** Pose (null = vide) sauf sur une case protégée. */
    public void set(int x, int y, int z, BlockState s) {
        if (!in(x, y, z) || keep.get(idx(x, y, z))) return;
        put(x, y, z, s);
    }

    /** Pose brute du générateur (ignore la protection). */
    private void put(int x, int y, int z, BlockState s) {
        if (!in(x, y, z)) return;
        short v = 0;
        if (s != null && !s.m_60795_()) {
            Short k = palIdx.get(s);
            if (k == null) {
                pal.add(s);
                k = (short) pal.size();
                palIdx.put(s, k);
            }
            v = k;
        }
        cells[idx(x, y, z)] = v;
    }

    private void protect(int x, int y, int z) {
        if (in(x, y, z)) keep.set(idx(x, y, z));
    }

    /** Pose brute puis protège la case. */
    private void fix(int x, int y, int z, BlockState s) {
        put(x, y, z, s);
        protect(x, y, z);
    }

    /** Chaque bloc posé, du bas vers le haut. */
    public void forEach(Visitor v) {
        for (int y = 0; y < sizeY; y++)
            for (int z = 0; z < sizeZ; z++)
                for (int x = 0; x < sizeX; x++) {
                    int c = cells[idx(x, y, z)];
                    if (c != 0) v.accept(x, y, z, pal.get(c - 1));
                }
    }

    /** Bloc d'un rôle du thème. */
    public BlockState r(String role) {
        return theme.block(role);
    }

    /** Emprise d'un étage : {minX, maxX, minZ, maxZ}. */
    public int[] footprint(Floor fl) {
        return new int[]{G0 + CELL * fl.ox, G0 + CELL * (fl.ox + fl.w) - 1,
                G0 + CELL * fl.oz, G0 + CELL * (fl.oz + fl.h) - 1};
    }

    /** Emprise du dernier étage (le sommet). */
    public int[] topFootprint() {
        return footprint(floors.get(floorsCount - 1));
    }

    /* ───────────────────────── blocs ───────────────────────── */

    private static BlockState st(String id, BlockState fallback) {
        BlockState s = FortressTheme.parse(id);
        return s != null ? s : fallback;
    }

    /** Oriente un bloc par sa propriété « facing », si elle accepte cette direction. */
    private static BlockState facing(BlockState s, Direction d) {
        if (s == null) return null;
        for (Property<?> q : s.m_61147_())
            if (q instanceof DirectionProperty dp && "facing".equals(q.m_61708_()) && dp.m_6908_().contains(d))
                return s.m_61124_(dp, d);
        return s;
    }

    private static final Direction[] DIRS = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};

    /** Valeur 2D d'une direction horizontale (0 sud, 1 ouest, 2 nord, 3 est). */
    private static int dir2d(int dx, int dz) {
        return dz > 0 ? 0 : dx < 0 ? 1 : dz < 0 ? 2 : 3;
    }

    private static Direction dirOf(int dx, int dz) {
        return DIRS[dir2d(dx, dz)];
    }

    private static final BlockState CHEST = Blocks.f_50087_.m_49966_();
    private static final BlockState BARREL = Blocks.f_50618_.m_49966_();
    private static final BlockState BARS = Blocks.f_50183_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState MAGMA = Blocks.f_50450_.m_49966_();
    private static final BlockState CHAIN = Blocks.f_50184_.m_49966_();
    private static final BlockState POT = Blocks.f_271197_.m_49966_();
    private static final BlockState PATH = Blocks.f_152481_.m_49966_();
    private static final BlockState COARSE = Blocks.f_50546_.m_49966_();
    private static final BlockState LOG = Blocks.f_50000_.m_49966_();
    private static final BlockState LEAVES = leaves(Blocks.f_50050_.m_49966_());
    private static final BlockState[] FLOWERS = {Blocks.f_50034_.m_49966_(), Blocks.f_50111_.m_49966_(),
            Blocks.f_50112_.m_49966_(), Blocks.f_50121_.m_49966_()};

    private static BlockState leaves(BlockState s) {
        return s.m_61138_(LeavesBlock.f_54419_) ? s.m_61124_(LeavesBlock.f_54419_, true) : s;
    }

    private static BlockState hangingLantern() {
        BlockState s = Blocks.f_50681_.m_49966_();
        return s.m_61138_(LanternBlock.f_153459_) ? s.m_61124_(LanternBlock.f_153459_, true) : s;
    }

    private static BlockState candles(int count) {
        BlockState s = Blocks.f_152482_.m_49966_();
        if (s.m_61138_(CandleBlock.f_152790_)) s = s.m_61124_(CandleBlock.f_152790_, Math.max(1, Math.min(4, count)));
        if (s.m_61138_(CandleBlock.f_152791_)) s = s.m_61124_(CandleBlock.f_152791_, true);
        return s;
    }

    private BlockState wallMat(Random rng) {
        return rng.nextInt(100) < 14 ? r("wall2") : r("wall");
    }

    private BlockState outerMat(Random rng) {
        BlockState s = ThemeFacades.THEMES.contains(theme.id) ? ThemeFacades.outerWall(theme.id, rng.nextDouble()) : null;
        return s != null ? s : wallMat(rng);
    }

    /** Marches de l'escalier : les escaliers du sol ou du mur du thème, sinon null (blocs pleins). */
    private BlockState stairsBlock() {
        for (String role : new String[]{"floor", "wall"}) {
            String id = theme.roles.get(role);
            if (id == null) continue;
            String base = id.endsWith("_bricks") ? id.substring(0, id.length() - 1)
                    : id.endsWith("_tiles") ? id.substring(0, id.length() - 1)
                    : id.endsWith("_planks") ? id.substring(0, id.length() - 7)
                    : id.endsWith("_block") ? id.substring(0, id.length() - 6) : id;
            BlockState s = FortressTheme.parse(base + "_stairs");
            if (s != null && s.m_61138_(StairBlock.f_56841_)) return s;
        }
        return null;
    }

    /* ───────────────────────── construction ───────────────────────── */

    /**
     * Forteresse de rang {@code n} : {@code floorCount} étages (les objectifs par étage dans
     * {@code objs}), un seul étage large pour un fort de boss.
     */
    public FortressGen(int n, FortressTheme theme, long seed, List<Objective> objs, int floorCount, boolean boss) {
        this.n = n;
        this.theme = theme;
        this.boss = boss;
        this.floorsCount = Math.max(1, floorCount);
        this.gw = boss ? 3 : (n >= 7 ? 4 : 3);
        this.gh = boss ? 3 : (n <= 2 ? 2 : 3);
        int fp1 = G0 + gw * CELL - 1, fp3 = G0 + gh * CELL - 1;
        this.gardenX = fp1 + 28;
        this.gardenZ = G0 + gh * CELL / 2;
        this.sizeX = gardenX + 26;
        this.bridgeZ = fp3 + 44;
        this.sizeZ = bridgeZ + 1;
        this.sizeY = GROUND_Y + FH * floorsCount + 28;
        this.cells = new short[sizeX * sizeY * sizeZ];
        this.keep = new BitSet(cells.length);

        Random rng = new Random(seed);
        plan(rng, objs);
        Room entrance = floors.get(0).room(Kind.ENTRANCE);
        this.bridgeX = entrance.cx;
        this.bridgeY = GROUND_Y + 1;

        island(rng);
        garden(rng);
        for (Floor fl : floors) fill(fl, rng);
        for (Room r : rooms) room(r, rng);
        for (Floor fl : floors) passages(fl, rng);
        frontDoor(entrance, fp3);
        for (Floor fl : floors) stairs(fl);
        specials(rng);
        for (Room r : rooms) {
            protectRoom(r);
            lights(r, rng);
        }

        ThemeFacades fac = new ThemeFacades(this, theme.id, seed);
        fac.exterior();
        fac.gate(entrance.cx, fp3);
        summit(rng);
        bridge(fp3);
    }

    /** Une salle seule (éditeur de salles), dans la case (0, 0), sol à y 40, avec ou sans variante. */
    public static FortressGen single(Kind kind, int sx, int sz, FortressTheme theme, long seed, RoomVariant preset) {
        return new FortressGen(kind, sx, sz, theme, seed, preset);
    }

    private FortressGen(Kind kind, int sx, int sz, FortressTheme theme, long seed, RoomVariant preset) {
        this.n = 0;
        this.theme = theme;
        this.boss = false;
        this.floorsCount = 1;
        this.gw = 1;
        this.gh = 1;
        this.sizeX = Math.max(2 * G0 + CELL, G0 + 14 + sx);
        this.sizeZ = Math.max(2 * G0 + CELL, G0 + 14 + sz);
        this.sizeY = GROUND_Y + FH + 4;
        this.cells = new short[sizeX * sizeY * sizeZ];
        this.keep = new BitSet(cells.length);

        Random rng = new Random(seed);
        Floor fl = new Floor(0, Objective.CLEAR, 0, 0, 1, 1);
        floors.add(fl);
        Room r = new Room(kind, 0, 0, 0, G0 + 12, G0 + 12, GROUND_Y, Math.max(3, sx), Math.max(3, sz));
        fl.rooms.add(r);
        rooms.add(r);
        hull(r, rng);
        if (preset != null) paste(r, preset, 0);
        else {
            decorate(r, rng);
            if (kind == Kind.STAIRS) stairwell(fl, r, true);
        }
        utilitiesOf(r, rng);
        protectRoom(r);
        if (preset == null) lights(r, rng);
        // Un seul bloc de salle : le « sommet » et le pont sont ramenés sur elle.
        summitX = bridgeX = gardenX = r.cx;
        summitZ = gardenZ = r.cz;
        bridgeZ = r.b1() + 1;
        summitY = r.y0 + 7;
        bridgeY = r.y0 + 1;
        summitR = Math.min(sx, sz) / 2.0;
    }

    /* ───────────────────────── plan ───────────────────────── */

    private Kind objectiveRoom(Objective o) {
        return switch (o) {
            case ALTAR -> Kind.ALTAR;
            case PRISONER -> Kind.PRISONER;
            case ELITE -> Kind.ELITE;
            case TRAP -> Kind.TRAP;
            default -> null;
        };
    }

    /** Cases libres d'un étage (dans l'ordre de la grille). */
    private static List<int[]> free(Kind[][] kinds, Floor fl) {
        List<int[]> out = new ArrayList<>();
        for (int j = 0; j < fl.h; j++)
            for (int i = 0; i < fl.w; i++)
                if (kinds[i][j] == null) out.add(new int[]{i, j});
        return out;
    }

    private void plan(Random rng, List<Objective> objs) {
        List<Kind[][]> grid = new ArrayList<>();
        int ox = 0, oz = 0, w = gw, h = gh;
        int ei = gw / 2, ej = gh - 1;                         // entrée : milieu de la façade avant
        for (int k = 0; k < floorsCount; k++) {
            Objective o = objs != null && k < objs.size() && objs.get(k) != null ? objs.get(k) : Objective.CLEAR;
            Floor fl = new Floor(k, o, ox, oz, w, h);
            Kind[][] kinds = new Kind[w][h];
            kinds[ei - ox][ej - oz] = Kind.ENTRANCE;
            // Escalier : la case la plus éloignée de l'entrée (ex aequo tirés au sort).
            List<int[]> far = new ArrayList<>();
            int best = -1;
            for (int[] c : free(kinds, fl)) {
                int d = Math.abs(c[0] + ox - ei) + Math.abs(c[1] + oz - ej);
                if (d > best) { best = d; far.clear(); }
                if (d == best) far.add(c);
            }
            int[] s = far.get(rng.nextInt(far.size()));
            kinds[s[0]][s[1]] = Kind.STAIRS;
            Kind ok = objectiveRoom(o);
            if (ok != null) {
                List<int[]> f = free(kinds, fl);
                if (!f.isEmpty()) { int[] c = f.get(rng.nextInt(f.size())); kinds[c[0]][c[1]] = ok; }
            }
            if (rng.nextInt(100) < layout.treasure()) {
                List<int[]> f = free(kinds, fl);
                if (!f.isEmpty()) { int[] c = f.get(rng.nextInt(f.size())); kinds[c[0]][c[1]] = Kind.CHEST; }
            }
            // Une salle secrète au plus par étage : dans un rectangle d'au moins 2×2, retirer une
            // case laisse les autres reliées.
            if (rng.nextInt(100) < layout.secret()) {
                List<int[]> f = free(kinds, fl);
                if (!f.isEmpty()) { int[] c = f.get(rng.nextInt(f.size())); kinds[c[0]][c[1]] = Kind.SECRET; }
            }
            floors.add(fl);
            grid.add(kinds);
            if (k + 1 < floorsCount) {
                int si = s[0] + ox, sj = s[1] + oz;
                int nw = Math.min(w, Math.max(2, w - 1)), nh = Math.min(h, Math.max(2, h - 1));
                int lo = Math.max(ox, si - nw + 1), hi = Math.min(si, ox + w - nw);
                int lz = Math.max(oz, sj - nh + 1), hz = Math.min(sj, oz + h - nh);
                ox = lo + rng.nextInt(hi - lo + 1);
                oz = lz + rng.nextInt(hz - lz + 1);
                w = nw;
                h = nh;
                ei = si;
                ej = sj;
            }
        }
        // Salles utilitaires : réparties sur toute la forteresse.
        Layout lay = layout;
        int total = 0;
        for (int x : lay.utilWeights()) total += Math.max(0, x);
        Kind[] util = {Kind.ENCHANT, Kind.CHAPEL_GRACE, Kind.CHAPEL_TAINT, Kind.WARFORGE};
        for (int u = 0; u < Math.max(0, Math.min(4, lay.utilityCount())); u++) {
            if (rng.nextInt(100) >= lay.utility() || total <= 0) continue;
            int r = rng.nextInt(total), pick = 0;
            for (int q = 0; q < util.length && q < lay.utilWeights().length; q++) {
                r -= Math.max(0, lay.utilWeights()[q]);
                if (r < 0) { pick = q; break; }
            }
            int start = rng.nextInt(floorsCount);
            for (int t = 0; t < floorsCount; t++) {
                int k = (start + t) % floorsCount;
                List<int[]> f = free(grid.get(k), floors.get(k));
                if (f.isEmpty()) continue;
                int[] c = f.get(rng.nextInt(f.size()));
                grid.get(k)[c[0]][c[1]] = util[pick];
                break;
            }
        }
        // Le reste : salles de combat, parfois des galeries.
        for (int k = 0; k < floorsCount; k++) {
            Floor fl = floors.get(k);
            Kind[][] kinds = grid.get(k);
            for (int j = 0; j < fl.h; j++)
                for (int i = 0; i < fl.w; i++) {
                    if (kinds[i][j] == null) kinds[i][j] = rng.nextInt(100) < 25 ? Kind.GALLERY : Kind.COMBAT;
                    int gi = i + fl.ox, gj = j + fl.oz;
                    int[] sz = size(kinds[i][j], rng);
                    Room r = new Room(kinds[i][j], k, gi, gj, G0 + CELL * gi + 12, G0 + CELL * gj + 12,
                            GROUND_Y + FH * k, sz[0], sz[1]);
                    fl.rooms.add(r);
                    rooms.add(r);
                }
            links(fl, rng);
        }
    }

    private static int[] size(Kind k, Random rng) {
        return switch (k) {
            case ENTRANCE, STAIRS, ENCHANT, WARFORGE, CHAPEL_GRACE, CHAPEL_TAINT -> new int[]{13, 13};
            case CHEST, SECRET -> new int[]{9, 9};
            case GALLERY -> rng.nextBoolean() ? new int[]{21, 9} : new int[]{9, 21};
            case PRISONER, TRAP, ELITE, ALTAR -> new int[]{17, 17};
            default -> {
                int r = rng.nextInt(100);
                int s = r < 20 ? 9 : r < 60 ? 13 : 17;
                yield new int[]{s, s};
            }
        };
    }

    /** Liaison de deux salles voisines (porte à barreaux, ou bouchon fêlé d'une salle secrète). */
    private record Link(Room a, Room b, boolean alongX, Room secret) {}

    private final Map<Floor, List<Link>> links = new HashMap<>();

    /** Portes entre toutes les salles voisines ; une salle secrète n'a qu'un passage, bouché. */
    private void links(Floor fl, Random rng) {
        List<Link> out = new ArrayList<>();
        List<Room> secrets = new ArrayList<>();
        for (Room a : fl.rooms) {
            if (a.kind == Kind.SECRET) { secrets.add(a); continue; }
            Room east = fl.at(a.i + 1, a.j), south = fl.at(a.i, a.j + 1);
            if (east != null && east.kind != Kind.SECRET) out.add(new Link(a, east, true, null));
            if (south != null && south.kind != Kind.SECRET) out.add(new Link(a, south, false, null));
        }
        for (Room s : secrets) {
            List<Link> c = new ArrayList<>();
            Room[] nb = {fl.at(s.i - 1, s.j), fl.at(s.i + 1, s.j), fl.at(s.i, s.j - 1), fl.at(s.i, s.j + 1)};
            for (int q = 0; q < 4; q++) {
                Room o = nb[q];
                if (o == null || o.kind == Kind.SECRET) continue;
                boolean ax = q < 2;
                boolean low = q % 2 == 0;                      // le voisin est du côté bas
                c.add(low ? new Link(o, s, ax, s) : new Link(s, o, ax, s));
            }
            if (!c.isEmpty()) out.add(c.get(rng.nextInt(c.size())));
        }
        for (Link l : out) {
            int dx = l.alongX() ? 1 : 0, dz = l.alongX() ? 0 : 1;
            // La salle secrète se voit de l'intérieur ; le voisin n'a qu'un mur.
            if (l.secret() == null || l.secret() == l.a()) l.a().doors.add(new int[]{dx, dz});
            if (l.secret() == null || l.secret() == l.b()) l.b().doors.add(new int[]{-dx, -dz});
        }
        links.put(fl, out);
    }

    /* ───────────────────────── île et jardin ───────────────────────── */

    private void island(Random rng) {
        int[] fp = footprint(floors.get(0));
        int x0 = fp[0] - 10, x1 = gardenX + 22, z0 = Math.max(12, fp[2] - 10), z1 = fp[3] + 12;
        double cx = (x0 + x1) / 2.0, cz = (z0 + z1) / 2.0, rx = (x1 - x0) / 2.0, rz = (z1 - z0) / 2.0;
        long iseed = rng.nextLong();
        BlockState top, fill, stone, deep;
        switch (theme.id) {
            case "nether" -> { top = st("minecraft:netherrack", Blocks.f_50069_.m_49966_()); fill = top;
                stone = st("minecraft:blackstone", Blocks.f_50069_.m_49966_()); deep = st("minecraft:basalt", Blocks.f_152550_.m_49966_()); }
            case "frost" -> { top = st("minecraft:snow_block", Blocks.f_50440_.m_49966_()); fill = Blocks.f_50493_.m_49966_();
                stone = Blocks.f_50069_.m_49966_(); deep = st("minecraft:packed_ice", Blocks.f_152550_.m_49966_()); }
            case "desert" -> { top = Blocks.f_49992_.m_49966_(); fill = Blocks.f_49992_.m_49966_();
                stone = Blocks.f_50062_.m_49966_(); deep = Blocks.f_50069_.m_49966_(); }
            default -> { top = Blocks.f_50440_.m_49966_(); fill = Blocks.f_50493_.m_49966_();
                stone = Blocks.f_50069_.m_49966_(); deep = Blocks.f_152550_.m_49966_(); }
        }
        IslandShaper.Out out = new IslandShaper.Out() {
            @Override public void set(int x, int y, int z, BlockState s) { put(x, y, z, s); }
            @Override public boolean empty(int x, int y, int z) { return FortressGen.this.empty(x, y, z); }
        };
        int fx0 = bridgeX - 12, fx1 = bridgeX + 12;             // parvis devant la porte
        for (int x = Math.max(0, x0 - 6); x <= Math.min(sizeX - 1, x1 + 6); x++)
            for (int z = z0; z <= Math.min(sizeZ - 1, z1 + 6); z++) {
                double dx = Math.abs(x - cx) / rx, dz = Math.abs(z - cz) / rz;
                // Superellipse (bords plus carrés qu'une ellipse), rongée par le bord bruité.
                double nd = Math.cbrt(dx * dx * dx + dz * dz * dz) / IslandShaper.rim(Math.atan2(z - cz, x - cx), iseed);
                boolean under = (x >= fp[0] - 6 && x <= fp[1] + 6 && z >= fp[2] - 6 && z <= fp[3] + 6)
                        || (x >= fx0 && x <= fx1 && z > fp[3] && z <= fp[3] + 12)
                        || inGarden(x, z, 1.05);
                if (nd > 1 && !under) continue;
                double u = under ? Math.max(0.6, 1 - nd) : 1 - nd;
                IslandShaper.column(out, x, z, GROUND_Y, u, 13, iseed, rng, top, fill, stone, deep);
            }
    }

    private boolean inGarden(int x, int z, double scale) {
        double dx = (x - gardenX) / (19.0 * scale), dz = (z - gardenZ) / (26.0 * scale);
        return dx * dx + dz * dz <= 1;
    }

    /** Jardin : haie, allées, bassin et fontaine au centre, kiosque, massifs et coffres enterrés. */
    private void garden(Random rng) {
        int gx = gardenX, gz = gardenZ, ys = GROUND_Y - 1;
        BlockState grass = Blocks.f_50440_.m_49966_();
        for (int x = gx - 20; x <= gx + 20; x++)
            for (int z = gz - 27; z <= gz + 27; z++) {
                if (!inGarden(x, z, 1.0)) continue;
                put(x, ys, z, grass);
                double e = Math.hypot((x - gx) / 17.0, (z - gz) / 23.0);
                // Haie au bord, ouverte à l'ouest (vers le bâtiment), au nord et au sud.
                if (e > 0.93 && e <= 1.02 && Math.abs(z - gz) > 2 && Math.abs(x - gx) > 2) {
                    put(x, ys + 1, z, LEAVES);
                    if (rng.nextInt(3) == 0) put(x, ys + 2, z, LEAVES);
                }
                // Allée en anneau (celle des embuscades), plus une croix vers les ouvertures.
                double ring = Math.hypot((x - gx) / 8.0, (z - gz) / 10.0);
                if ((ring > 0.85 && ring < 1.12) || ((Math.abs(z - gz) <= 1 || Math.abs(x - gx) <= 1) && ring >= 0.5 && e < 0.95))
                    put(x, ys, z, PATH);
            }
        // Bassin : eau autour de la fontaine, margelle en couronne.
        for (int x = gx - 3; x <= gx + 3; x++)
            for (int z = gz - 3; z <= gz + 3; z++) {
                double d = Math.hypot(x - gx, z - gz);
                if (d <= 2.3) put(x, ys, z, WATER);
                else if (d <= 3.3) put(x, ys, z, r("wall2"));
            }
        put(gx, ys - 1, gz, r("pillar"));
        put(gx, ys, gz, r("pillar"));
        put(gx, ys + 1, gz, r("pillar"));
        put(gx, ys + 2, gz, r("rune"));
        for (int x = gx - 2; x <= gx + 2; x++)
            for (int z = gz - 2; z <= gz + 2; z++)
                if (get(x, ys, z) == WATER) put(x, ys - 1, z, r("wall2"));
        // Kiosque autour du bassin : quatre poteaux et un toit de feuillage ajouré.
        BlockState fence = r("fence");
        for (int[] c : new int[][]{{-5, -5}, {5, -5}, {-5, 5}, {5, 5}}) {
            for (int y = ys + 1; y <= ys + 4; y++) {
                put(gx + c[0], y, gz + c[1], fence);
                connectables.add(new int[]{gx + c[0], y, gz + c[1]});
            }
            put(gx + c[0], ys, gz + c[1], r("wall"));
        }
        for (int x = gx - 5; x <= gx + 5; x++)
            for (int z = gz - 5; z <= gz + 5; z++)
                if ((Math.abs(x - gx) == 5 || Math.abs(z - gz) == 5) || (x + z) % 2 == 0) put(x, ys + 5, z, LEAVES);
        // Massifs de fleurs et arbustes, hors de l'anneau des embuscades.
        for (int t = 0; t < 70; t++) {
            int x = gx - 16 + rng.nextInt(33), z = gz - 22 + rng.nextInt(45);
            double ring = Math.hypot((x - gx) / 7.0, (z - gz) / 9.0);
            if (!inGarden(x, z, 0.9) || Math.abs(ring - 1) < 0.35 || ring < 0.75) continue;
            if (get(x, ys, z) != grass || !empty(x, ys + 1, z)) continue;
            put(x, ys + 1, z, rng.nextInt(5) == 0 ? LEAVES : FLOWERS[rng.nextInt(FLOWERS.length)]);
        }
        // Quelques arbres près de la haie.
        for (int t = 0; t < 6; t++) {
            double a = rng.nextDouble() * Math.PI * 2;
            int x = gx + (int) Math.round(Math.cos(a) * 11), z = gz + (int) Math.round(Math.sin(a) * 15);
            if (Math.abs(z - gz) <= 3 || Math.abs(x - gx) <= 3) continue;
            for (int y = ys + 1; y <= ys + 4; y++) put(x, y, z, LOG);
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++)
                    for (int dy = 3; dy <= 5; dy++)
                        if (Math.abs(dx) + Math.abs(dz) + Math.abs(dy - 4) <= 3 && empty(x + dx, ys + dy, z + dz))
                            put(x + dx, ys + dy, z + dz, LEAVES);
        }
        // Coffres enterrés : terre grossière au-dessus, une fleur pour les trahir.
        int want = 2 + rng.nextInt(2);
        for (int t = 0; t < 60 && gardenChests.size() < want; t++) {
            int x = gx - 14 + rng.nextInt(29), z = gz - 19 + rng.nextInt(39);
            double ring = Math.hypot((x - gx) / 7.0, (z - gz) / 9.0);
            if (!inGarden(x, z, 0.85) || ring < 1.4 || get(x, ys, z) != grass || !empty(x, ys + 1, z)) continue;
            boolean near = false;
            for (int[] c : gardenChests) if (Math.abs(c[0] - x) + Math.abs(c[2] - z) < 8) near = true;
            if (near) continue;
            fix(x, ys - 1, z, facing(CHEST, Direction.NORTH));
            fix(x, ys, z, COARSE);
            fix(x, ys + 1, z, FLOWERS[1 + rng.nextInt(FLOWERS.length - 1)]);
            gardenChests.add(new int[]{x, ys - 1, z});
        }
    }

    /* ───────────────────────── étages et salles ───────────────────────── */

    /** Masse pleine de l'étage : sol, murs et voûte sur tout le rectangle. */
    private void fill(Floor fl, Random rng) {
        int[] fp = footprint(fl);
        int y0 = GROUND_Y + FH * fl.k;
        for (int x = fp[0]; x <= fp[1]; x++)
            for (int z = fp[2]; z <= fp[3]; z++) {
                boolean outer = x == fp[0] || x == fp[1] || z == fp[2] || z == fp[3];
                for (int y = y0; y <= y0 + FH - 1; y++)
                    put(x, y, z, outer && y > y0 ? outerMat(rng) : y == y0 ? r("floor2") : r("wall"));
            }
    }

    private BlockState floorMat(Room r, int x, int z, Random rng) {
        boolean edge = x == r.a0() || x == r.a1() || z == r.b0() || z == r.b1();
        return switch (r.kind) {
            case ENTRANCE, CHAPEL_GRACE, CHAPEL_TAINT, ALTAR, ELITE ->
                    edge ? r("floor2") : ((x + z) % 2 == 0 ? r("floor") : r("floor2"));
            default -> rng.nextInt(100) < 12 ? r("floor2") : r("floor");
        };
    }

    /** Sol, murs (piliers aux angles), voûte, intérieur vide. */
    private void hull(Room r, Random rng) {
        int y0 = r.y0;
        for (int x = r.a0() - 1; x <= r.a1() + 1; x++)
            for (int z = r.b0() - 1; z <= r.b1() + 1; z++) {
                boolean ex = x < r.a0() || x > r.a1(), ez = z < r.b0() || z > r.b1();
                boolean edge = ex || ez;
                put(x, y0, z, edge ? wallMat(rng) : floorMat(r, x, z, rng));
                for (int y = y0 + 1; y <= y0 + 6; y++)
                    put(x, y, z, !edge ? null : (ex && ez) ? r("pillar") : wallMat(rng));
                put(x, y0 + 7, z, edge ? wallMat(rng) : r("wall"));
            }
    }

    private void room(Room r, Random rng) {
        hull(r, rng);
        Placement p = picker != null ? picker.pick(r.kind, r.sx, r.sz, theme.id, rng) : null;
        int[] dims = p == null || p.variant() == null ? null
                : (p.rot() & 1) == 0 ? new int[]{p.variant().sx, p.variant().sz} : new int[]{p.variant().sz, p.variant().sx};
        if (dims != null && dims[0] == r.sx && dims[1] == r.sz) paste(r, p.variant(), p.rot() & 3);
        else decorate(r, rng);
        utilitiesOf(r, rng);
    }

    private static int[] rot(int x, int z, int sx, int sz, int q) {
        return switch (q) {
            case 1 -> new int[]{sz - 1 - z, x};
            case 2 -> new int[]{sx - 1 - x, sz - 1 - z};
            case 3 -> new int[]{z, sx - 1 - x};
            default -> new int[]{x, z};
        };
    }

    /** Colle une variante (intérieur sur 7 couches, sol compris, puis sa bordure), tournée de q quarts. */
    private void paste(Room r, RoomVariant v, int q) {
        Rotation rt = Rotation.values()[q];
        int a0 = r.a0(), b0 = r.b0();
        for (int x = 0; x < v.sx; x++)
            for (int y = 0; y < RoomVariant.H; y++)
                for (int z = 0; z < v.sz; z++) {
                    BlockState s = v.get(x, y, z);
                    int[] p = rot(x, z, v.sx, v.sz, q);
                    put(a0 + p[0], r.y0 + y, b0 + p[1], s == null ? null : s.m_60717_(rt));
                }
        for (int i = 0; i < v.borderPos.size(); i++) {
            int[] bp = v.borderPos.get(i);
            BlockState s = v.borderState.get(i);
            int[] p = rot(bp[0], bp[2], v.sx, v.sz, q);
            put(a0 + p[0], r.y0 + bp[1], b0 + p[1], s == null || s.m_60795_() ? null : s.m_60717_(rt));
        }
        // Coffres, barreaux, dalles fêlées et distributeurs de la variante gardent leur rôle.
        BlockState cracked = r("cracked");
        for (int x = a0 - 1; x <= r.a1() + 1; x++)
            for (int z = b0 - 1; z <= r.b1() + 1; z++)
                for (int y = r.y0; y <= r.y0 + 7; y++) {
                    BlockState s = get(x, y, z);
                    if (s == null) continue;
                    if (s.m_60713_(Blocks.f_50087_)) chests.add(new int[]{x, y, z});
                    else if (s.m_60713_(Blocks.f_50183_)) connectables.add(new int[]{x, y, z});
                    else if (r.kind == Kind.TRAP && y == r.y0 && s == cracked && x >= a0 && x <= r.a1()
                            && z >= b0 && z <= r.b1()) {
                        fix(x, y - 1, z, MAGMA);
                        trapTiles.add(new int[]{x, y, z});
                    }
                    else if (r.kind == Kind.TRAP && y == r.y0 + 2 && (x == a0 - 1 || x == r.a1() + 1)
                            && z >= b0 && z <= r.b1() && isDispenser(s)) dispensers.add(new int[]{x, y, z});
                }
    }

    private static boolean isDispenser(BlockState s) {
        BlockState d = FortressTheme.parse("minecraft:dispenser");
        return d != null && s.m_60713_(d.m_60734_());
    }

    /** Case intérieure contre le mur {dx, dz}, décalée de {@code off} le long du mur. */
    private int[] wallCell(Room r, int dx, int dz, int off) {
        if (dx != 0) return new int[]{dx < 0 ? r.a0() : r.a1(), r.cz + off};
        return new int[]{r.cx + off, dz < 0 ? r.b0() : r.b1()};
    }

    /** Les quatre murs, dans l'ordre nord, sud, ouest, est. */
    private static final int[][] WALLS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

    /** Une case libre contre un mur, loin des portes, ou null. */
    private int[] freeWallCell(Room r, Random rng) {
        for (int t = 0; t < 20; t++) {
            int[] w = WALLS[rng.nextInt(4)];
            int half = (w[0] != 0 ? r.sz : r.sx) / 2;
            if (half < 2) continue;
            int off = rng.nextInt(2 * half + 1) - half;
            if (r.hasDoor(w[0], w[1]) && Math.abs(off) <= 2) continue;
            int[] c = wallCell(r, w[0], w[1], off);
            if (empty(c[0], r.y0 + 1, c[1])) return c;
        }
        return null;
    }

    private void chestAt(int x, int y, int z, Direction face) {
        put(x, y, z, facing(CHEST, face));
        chests.add(new int[]{x, y, z});
    }

    /** Ameublement par type de salle. */
    private void decorate(Room r, Random rng) {
        int y0 = r.y0, cx = r.cx, cz = r.cz, hx = r.sx / 2, hz = r.sz / 2;
        switch (r.kind) {
            case ENTRANCE -> {
                for (int z = cz + 2; z < r.b1(); z++) put(cx, y0 + 1, z, r("carpet"));
                for (int s : new int[]{-4, 4}) put(cx + s, y0 + 1, cz + 4, r("campfire"));
            }
            case STAIRS -> {
                put(r.a0(), y0 + 1, r.b1(), BARREL);
                put(r.a1(), y0 + 1, r.b1(), BARREL);
            }
            case COMBAT -> {
                if (r.sx >= 13) {
                    int p = hx - 3;
                    for (int[] c : new int[][]{{-p, -p}, {p, -p}, {-p, p}, {p, p}})
                        for (int y = y0 + 1; y <= y0 + 6; y++) put(cx + c[0], y, cz + c[1], r("pillar"));
                }
                clutter(r, rng, 2 + rng.nextInt(3));
                if (rng.nextInt(100) < 15) {
                    int[] c = freeWallCell(r, rng);
                    if (c != null) chestAt(c[0], y0 + 1, c[1], inward(r, c));
                }
            }
            case GALLERY -> {
                boolean alongX = r.sx > r.sz;
                int len = alongX ? hx : hz;
                for (int t = -len + 1; t <= len - 1; t += 4) {
                    for (int side : new int[]{-1, 1}) {
                        int x = alongX ? cx + t : (side < 0 ? r.a0() : r.a1());
                        int z = alongX ? (side < 0 ? r.b0() : r.b1()) : cz + t;
                        int dx = alongX ? 0 : side, dz = alongX ? side : 0;
                        if (r.hasDoor(dx, dz) && Math.abs(t) <= 2) continue;
                        for (int y = y0 + 1; y <= y0 + 6; y++) put(x, y, z, r("pillar"));
                    }
                }
                for (int t = -len + 2; t <= len - 2; t++) {
                    if (Math.abs(t) <= 1) continue;               // milieu libre pour apparaître
                    put(alongX ? cx + t : cx, y0 + 1, alongX ? cz : cz + t, r("carpet"));
                }
                clutter(r, rng, 2);
            }
            case CHEST -> {
                int placed = 0;
                for (int[] w : WALLS) {
                    if (placed >= 3) break;
                    int off = r.hasDoor(w[0], w[1]) ? 3 : 0;
                    int[] c = wallCell(r, w[0], w[1], off);
                    if (!empty(c[0], y0 + 1, c[1])) continue;
                    chestAt(c[0], y0 + 1, c[1], inward(r, c));
                    placed++;
                }
                for (int[] c : new int[][]{{r.a0(), r.b0()}, {r.a1(), r.b0()}, {r.a0(), r.b1()}, {r.a1(), r.b1()}})
                    if (empty(c[0], y0 + 1, c[1])) put(c[0], y0 + 1, c[1], r("trim"));
            }
            case SECRET -> {
                int[] d = r.doors.isEmpty() ? new int[]{0, 1} : r.doors.get(0);
                int[] c = wallCell(r, -d[0], -d[1], 0);
                chestAt(c[0], y0 + 1, c[1], inward(r, c));
                clutter(r, rng, 3);
                BlockState web = st("minecraft:cobweb", null);
                if (web != null)
                    for (int[] k : new int[][]{{r.a0(), r.b0()}, {r.a1(), r.b1()}}) put(k[0], y0 + 6, k[1], web);
                for (int[] k : new int[][]{{r.a1(), r.b0()}, {r.a0(), r.b1()}})
                    if (empty(k[0], y0 + 1, k[1])) { put(k[0], y0 + 1, k[1], r("trim")); put(k[0], y0 + 2, k[1], candles(3)); }
            }
            case ALTAR -> {
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) put(cx + dx, y0 + 1, cz + dz, r("trim"));
                put(cx, y0 + 1, cz, r("pillar"));
                put(cx, y0 + 2, cz, r("pillar"));
                put(cx, y0 + 3, cz, r("rune"));
                for (int[] c : new int[][]{{-3, -3}, {3, -3}, {-3, 3}, {3, 3}}) put(cx + c[0], y0 + 1, cz + c[1], candles(4));
            }
            case PRISONER -> {
                for (int dx = -2; dx <= 2; dx++)
                    for (int dz = -2; dz <= 2; dz++) {
                        put(cx + dx, y0, cz + dz, r("floor2"));
                        put(cx + dx, y0 + 4, cz + dz, r("wood"));
                        if (Math.abs(dx) == 2 || Math.abs(dz) == 2)
                            for (int y = y0 + 1; y <= y0 + 3; y++) {
                                put(cx + dx, y, cz + dz, BARS);
                                connectables.add(new int[]{cx + dx, y, cz + dz});
                            }
                    }
                for (int[] c : new int[][]{{-2, -2}, {2, -2}, {-2, 2}, {2, 2}})
                    for (int y = y0 + 5; y <= y0 + 6; y++) put(cx + c[0], y, cz + c[1], CHAIN);
                clutter(r, rng, 2);
            }
            case ELITE -> {
                for (int[] c : new int[][]{{-5, -5}, {5, -5}, {-5, 5}, {5, 5}})
                    for (int y = y0 + 1; y <= y0 + 6; y++) put(cx + c[0], y, cz + c[1], r("pillar"));
                for (int dx = -3; dx <= 3; dx++)
                    for (int dz = -3; dz <= 3; dz++)
                        if (Math.abs(dx) == 3 || Math.abs(dz) == 3) put(cx + dx, y0, cz + dz, r("rune"));
                for (int[] c : new int[][]{{-2, 0}, {2, 0}, {0, -2}, {0, 2}})
                    for (int y = y0 + 5; y <= y0 + 6; y++) put(cx + c[0], y, cz + c[1], CHAIN);
            }
            case TRAP -> trap(r, rng);
            case CHAPEL_GRACE, CHAPEL_TAINT -> {
                int[] w = quietWall(r);
                // Allée de tapis depuis le sanctuaire, cierges de part et d'autre.
                for (int t = 2; t < (w[0] != 0 ? r.sx : r.sz) - 2; t++) {
                    int x = w[0] != 0 ? (w[0] < 0 ? r.a0() + t : r.a1() - t) : cx;
                    int z = w[0] != 0 ? cz : (w[1] < 0 ? r.b0() + t : r.b1() - t);
                    if (Math.abs(x - cx) + Math.abs(z - cz) <= 1) continue;
                    put(x, y0 + 1, z, r("carpet"));
                }
                for (int off : new int[]{-2, 2}) {
                    int[] c = wallCell(r, w[0], w[1], off);
                    put(c[0], y0 + 1, c[1], r("trim"));
                    put(c[0], y0 + 2, c[1], candles(r.kind == Kind.CHAPEL_GRACE ? 3 : 1));
                }
            }
            case WARFORGE -> {
                int[] w = quietWall(r);
                for (int off : new int[]{-2, 2}) {
                    int[] c = wallCell(r, w[0], w[1], off);
                    put(c[0], y0 + 1, c[1], BARREL);
                }
                int[] a = wallCell(r, w[0], w[1], -4);
                put(a[0], y0 + 1, a[1], st("minecraft:anvil", r("trim")));
                clutter(r, rng, 1);
            }
            case ENCHANT -> {
                put(cx, y0 + 1, cz, st("minecraft:enchanting_table", r("rune")));
                BlockState shelf = st("minecraft:bookshelf", r("wood"));
                for (int dx = -2; dx <= 2; dx++)
                    for (int dz = -2; dz <= 2; dz++)
                        if ((Math.abs(dx) == 2 || Math.abs(dz) == 2) && dx != 0 && dz != 0)
                            for (int y = y0 + 1; y <= y0 + 2; y++) put(cx + dx, y, cz + dz, shelf);
            }
        }
    }

    /** Barils et jarres le long des murs. */
    private void clutter(Room r, Random rng, int count) {
        for (int t = 0; t < count; t++) {
            int[] c = freeWallCell(r, rng);
            if (c == null) continue;
            put(c[0], r.y0 + 1, c[1], rng.nextInt(3) == 0 ? BARREL : POT);
        }
    }

    /** Direction d'une case contre un mur vers l'intérieur de la salle. */
    private static Direction inward(Room r, int[] c) {
        if (c[0] == r.a0()) return Direction.EAST;
        if (c[0] == r.a1()) return Direction.WEST;
        if (c[1] == r.b0()) return Direction.SOUTH;
        return Direction.NORTH;
    }

    /** Un mur sans porte (nord de préférence), sinon le mur nord. */
    private static int[] quietWall(Room r) {
        for (int[] w : WALLS) if (!r.hasDoor(w[0], w[1])) return w;
        return WALLS[0];
    }

    /** Salle piégée : estrade centrale, dalles fêlées sur un lit de magma, distributeurs aux murs ouest et est. */
    private void trap(Room r, Random rng) {
        int y0 = r.y0, cx = r.cx, cz = r.cz;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) put(cx + dx, y0 + 1, cz + dz, r("pillar"));
        put(cx, y0 + 1, cz, r("rune"));
        BlockState cracked = r("cracked");
        for (int x = r.a0(); x <= r.a1(); x++)
            for (int z = r.b0(); z <= r.b1(); z++) {
                if (Math.max(Math.abs(x - cx), Math.abs(z - cz)) < 3) continue;
                // Les deux premières rangées devant une porte restent sûres.
                boolean lane = false;
                for (int[] d : r.doors) {
                    if (d[0] != 0 && Math.abs(z - cz) <= 1 && (d[0] < 0 ? x - r.a0() : r.a1() - x) < 2) lane = true;
                    if (d[1] != 0 && Math.abs(x - cx) <= 1 && (d[1] < 0 ? z - r.b0() : r.b1() - z) < 2) lane = true;
                }
                if (lane || rng.nextInt(100) >= 45) continue;
                fix(x, y0, z, cracked);
                fix(x, y0 - 1, z, MAGMA);
                trapTiles.add(new int[]{x, y0, z});
            }
        BlockState disp = st("minecraft:dispenser", r("wall"));
        int hz = r.sz / 2;
        for (int side : new int[]{-1, 1}) {
            int x = side < 0 ? r.a0() - 1 : r.a1() + 1;
            for (int dz : new int[]{-6, -3, 3, 6}) {
                if (Math.abs(dz) >= hz) continue;
                fix(x, y0 + 2, cz + dz, facing(disp, side < 0 ? Direction.EAST : Direction.WEST));
                dispensers.add(new int[]{x, y0 + 2, cz + dz});
            }
        }
    }

    /** Sanctuaires, forge, bibliothèque et postes d'Iron's Spells, contre les murs, tournés vers la salle. */
    private void utilitiesOf(Room r, Random rng) {
        int y0 = r.y0;
        switch (r.kind) {
            case CHAPEL_GRACE, CHAPEL_TAINT, WARFORGE -> {
                int[] w = quietWall(r);
                int off = r.hasDoor(w[0], w[1]) ? 4 : 0;
                int[] c = wallCell(r, w[0], w[1], off);
                int code = r.kind == Kind.CHAPEL_GRACE ? 0 : r.kind == Kind.CHAPEL_TAINT ? 1 : 2;
                fix(c[0], y0 + 1, c[1], null);
                fix(c[0], y0 + 2, c[1], null);
                utilities.add(new int[]{c[0], y0 + 1, c[1], code, dir2d(w[0], w[1])});
            }
            case ENCHANT -> {
                int code = 3;
                for (int[] w : WALLS)
                    for (int off : new int[]{-3, 3}) {
                        if (code > 7) break;
                        int[] c = wallCell(r, w[0], w[1], off);
                        if (!empty(c[0], y0 + 1, c[1])) continue;
                        // La bibliothèque est un baril ; les blocs d'Iron's Spells sont posés à l'arrivée.
                        fix(c[0], y0 + 1, c[1], code == 3 ? BARREL : null);
                        utilities.add(new int[]{c[0], y0 + 1, c[1], code, dir2d(w[0], w[1])});
                        code++;
                    }
            }
            default -> { }
        }
    }

    /* ───────────────────────── passages ───────────────────────── */

    private void passages(Floor fl, Random rng) {
        int y0 = GROUND_Y + FH * fl.k;
        for (Link l : links.getOrDefault(fl, List.of())) {
            Room a = l.a(), b = l.b();
            boolean ax = l.alongX();
            int c = ax ? a.cz : a.cx;                              // axe commun
            int s0 = ax ? a.a1() + 1 : a.b1() + 1, s1 = ax ? b.a0() - 1 : b.b0() - 1;
            for (int t = s0 - 1; t <= s1 + 1; t++)                  // bouches comprises
                for (int w = c - 1; w <= c + 1; w++) {
                    int x = ax ? t : w, z = ax ? w : t;
                    if (t >= s0 && t <= s1) put(x, y0, z, r("floor"));
                    for (int y = y0 + 1; y <= y0 + 3; y++) fix(x, y, z, null);
                }
            if (l.secret() != null) {
                // Bouchon fêlé dans le mur du voisin ; le cadre n'est visible que du côté secret.
                int plug = l.secret() == a ? s1 : s0;
                for (int w = c - 1; w <= c + 1; w++)
                    for (int y = y0 + 1; y <= y0 + 3; y++) fix(ax ? plug : w, y, ax ? w : plug, r("cracked"));
                crackedWalls.add(ax ? new int[]{plug, y0 + 1, c} : new int[]{c, y0 + 1, plug});
                frame(ax, l.secret() == a ? s0 : s1, c, y0);
                continue;
            }
            frame(ax, s0, c, y0);
            frame(ax, s1, c, y0);
            Gate g = new Gate(a, b, ax, (s0 + s1) / 2);
            for (int w = c - 1; w <= c + 1; w++)
                for (int y = y0 + 1; y <= y0 + 3; y++) {
                    int x = ax ? g.plane : w, z = ax ? w : g.plane;
                    fix(x, y, z, BARS);
                    g.bars.add(new int[]{x, y, z});
                    connectables.add(new int[]{x, y, z});
                }
            fl.gates.add(g);
        }
    }

    /** Encadrement d'une ouverture de 3 dans un mur : piliers de côté, linteau. */
    private void frame(boolean ax, int t, int c, int y0) {
        for (int y = y0 + 1; y <= y0 + 3; y++)
            for (int w : new int[]{c - 2, c + 2}) put(ax ? t : w, y, ax ? w : t, r("pillar"));
        for (int w = c - 1; w <= c + 1; w++) put(ax ? t : w, y0 + 4, ax ? w : t, r("trim"));
    }

    /** Porte d'entrée du rez-de-chaussée : couloir de 5 de large vers la façade avant. */
    private void frontDoor(Room e, int fp3) {
        int y0 = e.y0;
        e.doors.add(new int[]{0, 1});
        for (int z = e.b1(); z <= fp3; z++)
            for (int x = e.cx - 2; x <= e.cx + 2; x++) {
                if (z > e.b1()) put(x, y0, z, r("floor"));
                for (int y = y0 + 1; y <= y0 + 5; y++) fix(x, y, z, null);
            }
        for (int y = y0 + 1; y <= y0 + 5; y++)
            for (int x : new int[]{e.cx - 3, e.cx + 3}) put(x, y, e.b1() + 1, r("pillar"));
        for (int x = e.cx - 2; x <= e.cx + 2; x++) put(x, y0 + 6, e.b1() + 1, r("trim"));
    }

    /* ───────────────────────── escaliers ───────────────────────── */

    private void stairs(Floor fl) {
        Room r = fl.room(Kind.STAIRS);
        if (r != null) stairwell(fl, r, fl.k == floorsCount - 1);
    }

    /**
     * Volée droite le long du mur nord, montant vers +x : un palier fermé par une grille de 3×3 au
     * pied, sept marches, puis le sol de l'étage suivant (ou le toit) par une trémie garde-corps.
     */
    private void stairwell(Floor fl, Room r, boolean top) {
        int a0 = r.a0(), b0 = r.b0(), y0 = r.y0;
        BlockState step = stairsBlock();
        BlockState wall = r("wall"), fence = r("fence");
        // Paroi qui ferme la volée côté salle, et bloc plein sous le palier d'arrivée.
        for (int x = a0; x <= r.a1(); x++)
            for (int y = y0 + 1; y <= y0 + 6; y++) {
                if (x >= a0 + 3) fix(x, y, b0 + 3, wall);
                if (x >= a0 + 10) for (int z = b0; z <= b0 + 2; z++) fix(x, y, z, wall);
            }
        // Palier du pied : tapis (rien n'y apparaît), grille et linteau.
        for (int x = a0; x <= a0 + 2; x++) {
            for (int z = b0; z <= b0 + 2; z++) {
                fix(x, y0 + 1, z, r("carpet"));
                for (int y = y0 + 2; y <= y0 + 6; y++) fix(x, y, z, null);
            }
            for (int y = y0 + 1; y <= y0 + 3; y++) {
                fix(x, y, b0 + 3, BARS);
                fl.lock.add(new int[]{x, y, b0 + 3});
                connectables.add(new int[]{x, y, b0 + 3});
            }
            for (int y = y0 + 4; y <= y0 + 6; y++) fix(x, y, b0 + 3, wall);
        }
        // Marches 1..7 (x = a0 + 3 .. a0 + 9), pleines dessous, dégagées dessus.
        for (int i = 1; i <= 7; i++) {
            int x = a0 + 2 + i;
            for (int z = b0; z <= b0 + 2; z++) {
                for (int y = y0 + 1; y < y0 + i; y++) fix(x, y, z, wall);
                fix(x, y0 + i, z, step != null ? facing(step, Direction.EAST) : r("floor"));
                for (int y = y0 + i + 1; y <= y0 + 6; y++) fix(x, y, z, null);
            }
        }
        // Trémie dans la voûte (et dans le sol de l'étage suivant).
        for (int z = b0; z <= b0 + 2; z++) {
            for (int x = a0 + 6; x <= a0 + 8; x++) fix(x, y0 + 7, z, null);
            if (!top) for (int x = a0 + 7; x <= a0 + 9; x++) fix(x, y0 + 8, z, null);
        }
        // Garde-corps autour de la trémie, à l'étage du dessus ou sur le toit.
        int yr = top ? y0 + 8 : y0 + 9;
        int hx0 = top ? a0 + 5 : a0 + 6, hx1 = top ? a0 + 9 : a0 + 9;
        List<int[]> rail = new ArrayList<>();
        for (int x = hx0; x <= hx1; x++) rail.add(new int[]{x, yr, b0 + 3});
        for (int z = b0; z <= b0 + 2; z++) rail.add(new int[]{hx0, yr, z});
        if (top) for (int x = hx0; x <= hx1 - 1; x++) rail.add(new int[]{x, yr, b0 - 1});
        for (int[] p : rail) {
            fix(p[0], p[1], p[2], fence);
            connectables.add(p);
        }
        if (top) for (int z = b0 - 1; z <= b0 + 3; z++) protect(hx1 + 1, yr, z);
    }

    /* ───────────────────────── cachettes ───────────────────────── */

    /** Alcôve du pèlerin et chambre forte, derrière le mur d'une salle ordinaire. */
    private void specials(Random rng) {
        List<Room> cand = new ArrayList<>();
        for (Room r : rooms)
            switch (r.kind) {
                case COMBAT, GALLERY, CHEST, CHAPEL_GRACE, CHAPEL_TAINT, WARFORGE, ENCHANT, ELITE, ALTAR -> cand.add(r);
                default -> { }
            }
        Collections.shuffle(cand, rng);
        for (Room r : cand) {
            int[] v = chamber(r, rng, 3, true);
            if (v != null) { vault = v; break; }
        }
        Collections.shuffle(cand, rng);
        for (Room r : cand) {
            int[] v = chamber(r, rng, 2, false);
            if (v != null) { nook = v; break; }
        }
    }

    /** Creuse une chambre de 3 de large derrière un mur de {@code r} ; null si aucune place. */
    private int[] chamber(Room r, Random rng, int wantDepth, boolean isVault) {
        int cellX0 = G0 + CELL * r.i, cellZ0 = G0 + CELL * r.j;
        List<int[]> opts = new ArrayList<>();
        for (int[] w : WALLS)
            for (int off : new int[]{-4, 4}) opts.add(new int[]{w[0], w[1], off});
        Collections.shuffle(opts, rng);
        int y0 = r.y0;
        for (int[] o : opts) {
            int dx = o[0], dz = o[1], off = o[2];
            int margin = dx < 0 ? (r.a0() - 1) - cellX0 : dx > 0 ? cellX0 + CELL - 1 - (r.a1() + 1)
                    : dz < 0 ? (r.b0() - 1) - cellZ0 : cellZ0 + CELL - 1 - (r.b1() + 1);
            int depth = Math.min(wantDepth, margin - 2);
            if (depth < 2) continue;
            int[] in = wallCell(r, dx, dz, off);                  // devant la porte, dans la salle
            if (Math.abs(off) > (dx != 0 ? r.sz : r.sx) / 2) continue;
            int wx = in[0] + dx, wz = in[1] + dz;                 // la porte, dans le mur
            int ux = dz != 0 ? 1 : 0, uz = dx != 0 ? 1 : 0;       // le long du mur
            // La chambre et sa coque doivent être de la maçonnerie intacte.
            boolean ok = empty(in[0], y0 + 1, in[1]) && empty(in[0], y0 + 2, in[1]);
            for (int d = 1; d <= depth + 1 && ok; d++)
                for (int s = -2; s <= 2 && ok; s++)
                    for (int y = y0; y <= y0 + 4 && ok; y++) {
                        int x = wx + dx * d + ux * s, z = wz + dz * d + uz * s;
                        if (empty(x, y, z) || kept(x, y, z)) ok = false;
                    }
            if (!ok || kept(wx, y0 + 1, wz) || kept(wx, y0 + 2, wz)) continue;
            for (int d = 1; d <= depth; d++)
                for (int s = -1; s <= 1; s++) {
                    int x = wx + dx * d + ux * s, z = wz + dz * d + uz * s;
                    fix(x, y0, z, isVault ? r("trim") : r("floor2"));
                    for (int y = y0 + 1; y <= y0 + 3; y++) fix(x, y, z, null);
                }
            int bx = wx + dx * depth, bz = wz + dz * depth;       // fond de la chambre
            if (isVault) {
                // La porte de fer et le coffre sont posés à l'arrivée (ConquestVault).
                fix(wx, y0 + 1, wz, null);
                fix(wx, y0 + 2, wz, null);
                return new int[]{wx, y0 + 1, wz, bx, y0 + 1, bz, r.k, in[0], in[1], dx, dz};
            }
            fix(wx, y0 + 1, wz, r("wall2"));
            fix(wx, y0 + 2, wz, r("wall2"));
            return new int[]{wx, y0 + 1, wz, bx, y0 + 1, bz, r.k, in[0], in[1]};
        }
        return null;
    }

    /* ───────────────────────── finitions ───────────────────────── */

    private void protectRoom(Room r) {
        for (int x = r.a0(); x <= r.a1(); x++)
            for (int z = r.b0(); z <= r.b1(); z++)
                for (int y = r.y0 + 1; y <= r.y0 + 6; y++) protect(x, y, z);
    }

    /** Torches murales, bannières du thème et lanternes suspendues (posées en dernier). */
    private void lights(Room r, Random rng) {
        int y0 = r.y0;
        BlockState torch = theme.wallTorch(), banner = theme.wallBanner();
        for (int[] w : WALLS) {
            int half = (w[0] != 0 ? r.sz : r.sx) / 2;
            for (int off = -half + 2; off <= half - 2; off += 4) {
                if (Math.abs(off) <= 2) continue;
                int[] c = wallCell(r, w[0], w[1], off);
                int bx = c[0] + w[0], bz = c[1] + w[1];
                if (!empty(c[0], y0 + 3, c[1]) || empty(bx, y0 + 3, bz)) continue;
                attach.add(new Attach(c[0], y0 + 3, c[1], facing(torch, dirOf(-w[0], -w[1])), false));
            }
            // Une bannière au milieu de chaque mur sans porte.
            if (!r.hasDoor(w[0], w[1]) && r.kind != Kind.SECRET && r.kind != Kind.STAIRS) {
                int[] c = wallCell(r, w[0], w[1], 0);
                if (empty(c[0], y0 + 5, c[1]) && empty(c[0], y0 + 4, c[1]) && !empty(c[0] + w[0], y0 + 5, c[1] + w[1]))
                    attach.add(new Attach(c[0], y0 + 5, c[1], facing(banner, dirOf(-w[0], -w[1])), false));
            }
        }
        if (r.sx >= 13 && r.sz >= 13)
            for (int[] c : new int[][]{{-3, -3}, {3, 3}, {-3, 3}, {3, -3}}) {
                int x = r.cx + c[0], z = r.cz + c[1];
                if (rng.nextInt(2) == 0 || !empty(x, y0 + 6, z) || !empty(x, y0 + 5, z)) continue;
                if (empty(x, y0 + 7, z)) continue;
                attach.add(new Attach(x, y0 + 6, z, hangingLantern(), false));
            }
    }

    /** Le toit du dernier étage devient l'aire du sommet : dallage, couronne, braseros. */
    private void summit(Random rng) {
        int[] tp = topFootprint();
        summitX = (tp[0] + tp[1]) / 2;
        summitZ = (tp[2] + tp[3]) / 2;
        summitY = GROUND_Y + FH * floorsCount - 1;
        int half = Math.min(tp[1] - tp[0] + 1, tp[3] - tp[2] + 1) / 2;
        int rad = Math.max(6, Math.min(boss ? 16 : 12, half - 2));
        summitR = rad;
        for (int x = summitX - rad; x <= summitX + rad; x++)
            for (int z = summitZ - rad; z <= summitZ + rad; z++) {
                double d = Math.hypot(x - summitX, z - summitZ);
                if (d > rad) continue;
                BlockState s = d > rad - 1 ? r("trim") : Math.abs(d - 5) < 0.5 ? r("rune")
                        : ((x + z) & 1) == 0 ? r("floor") : r("floor2");
                set(x, summitY, z, s);
            }
        BlockState fire = r("campfire");
        for (int k = 0; k < 8; k++) {
            double a = Math.PI / 8 + k * Math.PI / 4;
            int x = summitX + (int) Math.round(Math.cos(a) * (rad - 1.5)), z = summitZ + (int) Math.round(Math.sin(a) * (rad - 1.5));
            if (Math.hypot(x - summitX, z - summitZ - 6) < 3 || !empty(x, summitY + 1, z)) continue;
            set(x, summitY + 1, z, fire);
        }
    }

    /** Pont de 5 de large à y 40 depuis la porte jusqu'à {@link #bridgeZ}, garde-corps hors de l'île. */
    private void bridge(int fp3) {
        int bx = bridgeX, yd = GROUND_Y;
        BlockState fence = r("fence");
        for (int z = fp3 + 1; z <= bridgeZ; z++) {
            boolean overIsland = !empty(bx - 2, yd - 1, z) && !empty(bx + 2, yd - 1, z);
            for (int x = bx - 2; x <= bx + 2; x++) {
                boolean edge = Math.abs(x - bx) == 2;
                put(x, yd, z, edge ? r("wall") : (z % 4 == 0 ? r("floor2") : r("floor")));
                if (!overIsland && (edge || z % 4 == 0) && empty(x, yd - 1, z)) put(x, yd - 1, z, r("wall2"));
            }
            if (overIsland || z <= fp3 + 10) continue;
            int d = bridgeZ - z;
            boolean post = d == 2 || d == 10 || d == 26 || d == 34;
            for (int x : new int[]{bx - 2, bx + 2}) {
                put(x, yd + 1, z, fence);
                connectables.add(new int[]{x, yd + 1, z});
                if (post) {
                    put(x, yd + 2, z, fence);
                    connectables.add(new int[]{x, yd + 2, z});
                    put(x, yd + 3, z, Blocks.f_50681_.m_49966_());
                }
            }
            if (d % 8 == 4) {                                      // chaîne et lanterne sous le tablier
                put(bx, yd - 1, z, r("wall2"));
                put(bx, yd - 2, z, CHAIN);
                attach.add(new Attach(bx, yd - 3, z, hangingLantern(), false));
            }
        }
    }
}
