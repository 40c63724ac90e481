// Stand-in for Epic Fight's ExtendableEnum (Epic Fight isn't available here): an enum-like value with an
// ordinal shared across mods.
package yesman.epicfight.api.utils;

public interface ExtendableEnum {
    int universalOrdinal();
}
