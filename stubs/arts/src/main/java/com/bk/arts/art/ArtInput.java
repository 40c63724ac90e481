// Stand-in for Weapon Arts' ArtInput (the add-on isn't available here): the two inputs the mod forwards.
package com.bk.arts.art;

public enum ArtInput {
    ART_PRESS,
    ART_RELEASE
}
