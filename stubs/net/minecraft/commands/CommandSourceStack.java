// Stand-in for Minecraft 1.20.1's CommandSourceStack: who runs a command (a player or the console),
// its permission level, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * getLevel always gives the overworld, not the source's own level as in Minecraft.
 */
public class CommandSourceStack {
    private final Consumer<String> output;
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;

    public CommandSourceStack(Consumer<String> output, MinecraftServer server, Entity entity, int permissionLevel) {
        this.output = output;
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        // Broadcast is ignored; when set, Minecraft also sends the message to operators.
        output.accept(message.get().getString());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        output.accept("§c" + message.getString());
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return server.m_129783_();
    }

    /** getEntity */
    public Entity m_81373_() {
        return entity;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }
}
