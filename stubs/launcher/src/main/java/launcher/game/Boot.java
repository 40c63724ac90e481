// Stand-in for the game loader's first step (the game isn't available here): starts Mixin with the mods' mixin
// configurations before any game class is loaded, then starts the Session.
package launcher.game;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import launcher.Main;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Boot {
    private Boot() {}

    /** Reads each mod's META-INF/neoforge.mods.toml for its [[mixins]] configs, starts Mixin on the client side, returns the Session. */
    public static Object start(Path root, List<String> addons, List<Path> modRoots) throws Exception {
        Main.GameLoader loader = (Main.GameLoader) Boot.class.getClassLoader();
        StringBuilder log = new StringBuilder();
        System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        Pattern config = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");
        for (Path mod : modRoots) {
            Path toml = mod.resolve("META-INF/neoforge.mods.toml");
            if (!Files.isRegularFile(toml)) continue;
            for (Matcher m = config.matcher(Files.readString(toml)); m.find(); ) {
                Mixins.addConfiguration(m.group(1));
                log.append("mixin config: ").append(m.group(1)).append('\n');
            }
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer mixins = ((HostMixinService) MixinService.getService()).transformer();
        loader.transformer = (name, bytes) -> {
            try {
                byte[] out = mixins.transformClassBytes(name, name, bytes);
                String applied = out == bytes ? "" : merged(out);
                if (!applied.isEmpty()) synchronized (log) { log.append("mixin: ").append(applied).append(" applied to ").append(name).append('\n'); }
                return out;
            } catch (Throwable e) {
                // A mixin that can't apply to a stand-in class leaves that class as it is (and says so).
                String why = String.valueOf(e.getMessage());
                for (Throwable c = e.getCause(); c != null; c = c.getCause()) why = String.valueOf(c.getMessage());
                String line = "mixin: " + name + " left untransformed: " + why.replaceAll("\\s*No refMap loaded\\.|\\s*\\[.*$", "");
                synchronized (log) { log.append(line).append('\n'); }
                return bytes;
            }
        };
        return Class.forName("launcher.game.Session", true, loader)
                .getConstructor(Path.class, List.class, List.class, StringBuilder.class).newInstance(root, addons, modRoots, log);
    }

    /** The mixins Mixin merged into a class (it marks each merged method with @MixinMerged), by simple name. */
    private static String merged(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        TreeSet<String> names = new TreeSet<>();
        for (MethodNode m : node.methods) {
            if (m.visibleAnnotations == null) continue;
            for (AnnotationNode a : m.visibleAnnotations) {
                if (!a.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;") || a.values == null) continue;
                for (int i = 0; i + 1 < a.values.size(); i += 2)
                    if ("mixin".equals(a.values.get(i))) names.add(((String) a.values.get(i + 1)).replaceAll(".*\\.", ""));
            }
        }
        return String.join(", ", names);
    }
}
