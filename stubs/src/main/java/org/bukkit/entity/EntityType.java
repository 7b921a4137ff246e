// Stand-in for the Paper server API: the entity types the plug-in names, each with the class the stand-in creates.
package org.bukkit.entity;

public enum EntityType {
    BLAZE(Mob.class), BLOCK_DISPLAY(BlockDisplay.class), ELDER_GUARDIAN(Mob.class), FALLING_BLOCK(FallingBlock.class),
    IRON_GOLEM(Mob.class), ITEM(Item.class), PLAYER(Player.class), RAVAGER(Mob.class), VEX(Mob.class), WARDEN(Warden.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) { this.entityClass = entityClass; }

    public Class<? extends Entity> getEntityClass() { return entityClass; }
}
