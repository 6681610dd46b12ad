package com.torlavel.client;

import com.torlavel.altar.MonolithMoteOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Une particule autour d'une statue — trois comportements :
 * - LINEAR : vole droit selon un vecteur ;
 * - ANNEAU : orbite ovale autour d'un centre, avec une ondulation en Y ;
 * - SPIRALE : orbite qui accompagne une montée Y0→Y1 sur la vie de la particule.
 *
 * Pleine lumière (pas d'éclairage du monde). Les orbites se font en position absolue
 * recalculée à chaque tick().
 */
@OnlyIn(Dist.CLIENT)
public class MonolithMoteParticle extends TextureSheetParticle {
    // quasi-opaque au sommet du fondu
    private final float maxAlpha;

    /**
     * Set by the Provider constructor. Until then every factory returns null.
     */
    static SpriteSet SPRITES; // renseigné par le Provider

    private static final int LINEAR = 0, ANNEAU = 1, SPIRALE = 2;
    private int mode = LINEAR;
    /**
     * y0 and y1 change meaning by mode. ANNEAU uses them as mid height and amplitude; SPIRALE as
     * start and end height.
     */
    private double cx, cz, angle, omega, y0, y1;
    private double rx, rz;

    MonolithMoteParticle(ClientLevel level, double x, double y, double z,
                         double dx, double dy, double dz, int style,
                         float r, float g, float b, float quadSize, int life, SpriteSet sprites) {
        super(level, x, y, z);
        this.f_107215_ = dx;
        this.f_107216_ = dy;
        this.f_107217_ = dz;
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
        this.f_107663_ = quadSize;
        this.f_107225_ = life;
        this.f_107226_ = 0.0f;   // pas de gravité
        this.f_107219_ = false;  // pas de physique
        this.f_172258_ = 1.0f;   // PAS de friction
        this.maxAlpha = 0.95f;
        // invisible au départ : tick() fait monter l'opacité
        this.f_107230_ = 0.0f;
        // sprite choisi selon le style (0..2)
        this.m_108337_(sprites.m_5819_(Mth.m_14045_(style, 0, 2), 2));
    }

    /** Orbite ovale horizontale qui monte et descend doucement. */
    static MonolithMoteParticle orbit(ClientLevel level, double cx, double cz, double rx, double rz,
                                      double phase, double omega, double yMid, double amp,
                                      int style, int rgb, float quadSize, int life) {
        MonolithMoteParticle p = make(level, cx, yMid, cz, style, rgb, quadSize, life);
        if (p == null) return null;
        p.mode = ANNEAU; p.cx = cx; p.cz = cz; p.rx = rx; p.rz = rz;
        p.angle = phase; p.omega = omega; p.y0 = yMid; p.y1 = amp;
        // place(true) also sets the previous position, so the first frame does not interpolate
        // from the spawn point.
        p.place(true);
        return p;
    }

    /** Spirale verticale montante. */
    static MonolithMoteParticle spiral(ClientLevel level, double cx, double cz, double rx, double rz,
                                       double phase, double omega, double y0, double y1,
                                       int style, int rgb, float quadSize, int life) {
        MonolithMoteParticle p = make(level, cx, y0, cz, style, rgb, quadSize, life);
        if (p == null) return null;
        p.mode = SPIRALE; p.cx = cx; p.cz = cz; p.rx = rx; p.rz = rz;
        p.angle = phase; p.omega = omega; p.y0 = y0; p.y1 = y1;
        p.place(true);
        return p;
    }

    /** Vol droit à vitesse constante. */
    static MonolithMoteParticle linear(ClientLevel level, double x, double y, double z,
                                       double dx, double dy, double dz,
                                       int style, int rgb, float quadSize, int life) {
        if (SPRITES == null) return null;
        return new MonolithMoteParticle(level, x, y, z, dx, dy, dz, style,
                ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f,
                quadSize, life, SPRITES);
    }

    /** Particule sans vitesse, positionnée ensuite par place(). */
    private static MonolithMoteParticle make(ClientLevel level, double x, double y, double z,
                                             int style, int rgb, float quadSize, int life) {
        return linear(level, x, y, z, 0, 0, 0, style, rgb, quadSize, life);
    }

    private void place(boolean first) {
        double x, y, z;
        if (mode == ANNEAU) {
            x = cx + Math.cos(angle) * rx;
            z = cz + Math.sin(angle) * rz;
            // The 0.7 offset keeps the height wave out of step with X.
            y = y0 + y1 * Math.sin(angle + 0.7);
        } else { // SPIRALE : monte de y0 à y1 sur la vie de la particule
            // k = age / lifetime, guarded against a zero lifetime. Age 20 of 40 puts the particle
            // halfway from y0 to y1.
            double k = f_107225_ > 0 ? (double) f_107224_ / f_107225_ : 0;
            x = cx + Math.cos(angle) * rx;
            z = cz + Math.sin(angle) * rz;
            y = y0 + (y1 - y0) * k;
        }
        if (first) { f_107209_ = x; f_107210_ = y; f_107211_ = z; }
        m_107264_(x, y, z);
    }

    @Override
    public void m_5989_() {
        // Stores the current position as previous before moving; render interpolation uses both.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // Compares the age before the increment. A lifetime of 0 removes the particle here, so the
        // later division never sees 0.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        if (mode == LINEAR) {
            this.m_107264_(this.f_107212_ + this.f_107215_,
                    this.f_107213_ + this.f_107216_,
                    this.f_107214_ + this.f_107217_);
        } else {
            angle += omega;
            place(false);
        }
        float k = (float) this.f_107224_ / this.f_107225_;
        // Fades in over the first 20% of life and out over the last 25%. For example, k = 0.1
        // gives 0.5 and k = 0.9 gives 0.4.
        float fade = Math.min(1f, Math.min(k * 5f, (1f - k) * 4f)); // entrée en douceur, fondu en fin
        this.f_107230_ = maxAlpha * fade;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    protected int m_6355_(float partialTick) {
        return 0xF000F0; // pleine lumière
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<MonolithMoteOptions> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
            MonolithMoteParticle.SPRITES = sprites;
        }

        @Override
        public Particle m_6966_(MonolithMoteOptions t, ClientLevel level, double x, double y, double z,
                                 double dx, double dy, double dz) {
            // Particles built here have a fixed size of 0.07 and a 40-tick life, whatever the
            // options hold.
            return new MonolithMoteParticle(level, x, y, z, dx, dy, dz,
                    t.style(), t.r(), t.g(), t.b(), 0.07f, 40, sprites);
        }
    }
}
