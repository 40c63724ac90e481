// Stand-in for Iron's Spellbooks' synced spell data (the add-on isn't available here): what a client knows of an entity's cast.
package io.redspace.ironsspellbooks.capabilities.magic;

/**
 * Tracks only the casting spell id, unlike Iron's Spellbooks.
 */
public class SyncedSpellData {
    private String castingSpellId = "";

    public boolean isCasting() {
        return !castingSpellId.isEmpty();
    }

    public String getCastingSpellId() {
        return castingSpellId;
    }

    public void setCasting(String spellId) {
        castingSpellId = spellId == null ? "" : spellId;
    }
}
