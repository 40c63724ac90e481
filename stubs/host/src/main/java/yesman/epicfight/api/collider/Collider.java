// Stand-in for Epic Fight's Collider (Epic Fight isn't available here): a weapon's hit shape, kept as a size only.
package yesman.epicfight.api.collider;

public record Collider(double width, double height, double length) {}
