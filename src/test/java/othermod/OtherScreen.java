package othermod;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A screen of another mod. */
public class OtherScreen extends Screen {
    public OtherScreen() {
        super(Component.m_237113_("other"));
    }
}
