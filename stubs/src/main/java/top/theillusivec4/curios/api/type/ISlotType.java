// Stand-in for the Curios API (not served here): only what the torlavel mod calls.
package top.theillusivec4.curios.api.type;

/** A kind of curio slot (ring, necklace…) and how many of it an entity has. */
public interface ISlotType {
    String getIdentifier();

    int getSize();
}
