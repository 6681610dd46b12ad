// Stand-in for the Curios API (not served here): only what the torlavel mod calls.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.ListTag;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** The curio slots of an entity, by slot type. */
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    /** The slots' stacks as tags; clear empties the slots as well. */
    ListTag saveInventory(boolean clear);

    /** Puts back what saveInventory gave. */
    void loadInventory(ListTag data);
}
