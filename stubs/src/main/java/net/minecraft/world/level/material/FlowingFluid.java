// Stand-in for Minecraft 1.20.1 (not served here): only what the torlavel mod calls.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    private final FluidState source = new FluidState(this, true);
    private final FluidState fallingSource = new FluidState(this, true);

    protected FlowingFluid(int tickDelay) {
        super(tickDelay);
    }

    /** The still (source) state of this fluid. */
    public FluidState m_76068_(boolean falling) {
        return falling ? fallingSource : source;
    }
}
