// Stand-in for the Mixin library's class transformer: applies the mod's mixins (tunnelyrefab.mixins.json and its
// refmap) with ASM. Every method of a mixin (but its constructors) is copied into the target with the mixin's
// name remapped to the target's; each @Inject handler is called at each RETURN of its method, or right after
// the named INVOKE, with a CallbackInfo / CallbackInfoReturnable.
package standin.launch;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class MixinTransformer {
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CIR = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

    /** target internal name -> the mixin classes applied to it */
    private final Map<String, List<String>> mixinsByTarget = new HashMap<>();
    private final JsonObject refmap;
    private final ClassLoader resources;

    public MixinTransformer(ClassLoader resources, String configName) {
        this.resources = resources;
        JsonObject config = json(configName);
        this.refmap = json(config.get("refmap").getAsString()).getAsJsonObject("mappings");
        String pkg = config.get("package").getAsString().replace('.', '/');
        List<JsonElement> names = new ArrayList<>();
        // Only the "mixins" and "client" lists are read, and the "client" list is applied on every
        // side; the Mixin library also reads a "server" list, applies it only on the dedicated
        // server, and applies "client" only on the client.
        for (String side : new String[]{"mixins", "client"}) {
            if (config.has(side)) config.getAsJsonArray(side).forEach(names::add);
        }
        for (JsonElement name : names) {
            String mixin = pkg + "/" + name.getAsString();
            ClassNode node = read(mixin);
            for (AnnotationNode a : node.invisibleAnnotations) {
                if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
                for (Object target : (List<?>) value(a, "value")) {
                    mixinsByTarget.computeIfAbsent(((Type) target).getInternalName(), t -> new ArrayList<>()).add(mixin);
                }
            }
        }
    }

    private JsonObject json(String resource) {
        try (InputStream in = resources.getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    private ClassNode read(String internalName) {
        try (InputStream in = resources.getResourceAsStream(internalName + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, 0);
            return node;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + internalName, e);
        }
    }

    private static Object value(AnnotationNode annotation, String key) {
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        }
        return null;
    }

    public boolean isTarget(String className) {
        return mixinsByTarget.containsKey(className.replace('.', '/'));
    }

    public byte[] transform(String className, byte[] bytes) {
        String target = className.replace('.', '/');
        List<String> mixins = mixinsByTarget.get(target);
        if (mixins == null) return bytes;
        ClassNode targetNode = new ClassNode();
        new ClassReader(bytes).accept(targetNode, 0);
        for (String mixin : mixins) apply(targetNode, mixin);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected ClassLoader getClassLoader() {
                return resources;
            }
        };
        targetNode.accept(writer);
        System.out.println("[Mixin] Applied " + mixins.size() + " mixin(s) to " + className);
        return writer.toByteArray();
    }

    private void apply(ClassNode target, String mixin) {
        ClassNode remapped = new ClassNode();
        read(mixin).accept(new ClassRemapper(remapped, new SimpleRemapper(mixin, target.name)));
        JsonObject names = refmap.getAsJsonObject(mixin);
        for (MethodNode method : remapped.methods) {
            if (method.name.equals("<init>") || method.name.equals("<clinit>")) continue;
            target.methods.add(method);
            AnnotationNode inject = find(method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/injection/Inject;");
            if (inject == null) continue;
            for (Object m : (List<?>) value(inject, "method")) {
                String ref = names.get((String) m).getAsString();
                MethodNode into = method(target, ref.substring(0, ref.indexOf('(')), ref.substring(ref.indexOf('(')));
                for (Object at : (List<?>) value(inject, "at")) inject(target, into, method, (AnnotationNode) at, names);
            }
        }
    }

    private static AnnotationNode find(List<AnnotationNode> annotations, String desc) {
        if (annotations == null) return null;
        return annotations.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    private static MethodNode method(ClassNode owner, String name, String desc) {
        return owner.methods.stream().filter(m -> m.name.equals(name) && m.desc.equals(desc)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No " + name + desc + " in " + owner.name));
    }

    private void inject(ClassNode target, MethodNode into, MethodNode handler, AnnotationNode at, JsonObject names) {
        String kind = (String) value(at, "value");
        Type returnType = Type.getReturnType(into.desc);
        List<AbstractInsnNode> points = new ArrayList<>();
        // Only RETURN and INVOKE points are handled. Any other @At value the Mixin library
        // accepts, such as HEAD or TAIL, leaves points empty and fails below.
        if (kind.equals("RETURN")) {
            for (AbstractInsnNode insn : into.instructions) {
                if (insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN) points.add(insn);
            }
            for (AbstractInsnNode point : points) into.instructions.insertBefore(point, call(target, into, handler, returnType, true));
        } else if (kind.equals("INVOKE")) {
            String ref = names.get((String) value(at, "target")).getAsString();
            for (AbstractInsnNode insn : into.instructions) {
                if (insn instanceof MethodInsnNode call && ref.equals("L" + call.owner + ";" + call.name + call.desc)) points.add(insn);
            }
            // The handler call goes right after the matched invoke, whereas the Mixin library
            // places an INVOKE injection before the call unless the @At sets a shift.
            for (AbstractInsnNode point : points) into.instructions.insert(point, call(target, into, handler, returnType, false));
        }
        if (points.isEmpty()) throw new IllegalStateException("No injection point " + kind + " in " + target.name + "." + into.name);
    }

    /** this.handler(args..., new CallbackInfo[Returnable](name[, returnValue])) */
    private static InsnList call(ClassNode target, MethodNode into, MethodNode handler, Type returnType, boolean atReturn) {
        InsnList list = new InsnList();
        boolean returnable = Type.getArgumentTypes(handler.desc)[Type.getArgumentTypes(handler.desc).length - 1].getInternalName().equals(CIR);
        int boxed = into.maxLocals++;
        if (returnable && atReturn && returnType.getSort() != Type.VOID) {
            list.add(new InsnNode(returnType.getSize() == 2 ? Opcodes.DUP2 : Opcodes.DUP));
            box(list, returnType);
            list.add(new VarInsnNode(Opcodes.ASTORE, boxed));
        } else {
            list.add(new InsnNode(Opcodes.ACONST_NULL));
            list.add(new VarInsnNode(Opcodes.ASTORE, boxed));
        }
        list.add(new VarInsnNode(Opcodes.ALOAD, 0));
        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        int slot = 1;
        for (int i = 0; i < handlerArgs.length - 1; i++) {
            list.add(new VarInsnNode(handlerArgs[i].getOpcode(Opcodes.ILOAD), slot));
            slot += handlerArgs[i].getSize();
        }
        String info = returnable ? CIR : CI;
        list.add(new TypeInsnNode(Opcodes.NEW, info));
        list.add(new InsnNode(Opcodes.DUP));
        list.add(new LdcInsnNode(into.name));
        if (returnable) {
            list.add(new VarInsnNode(Opcodes.ALOAD, boxed));
            list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, info, "<init>", "(Ljava/lang/String;Ljava/lang/Object;)V", false));
        } else {
            list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, info, "<init>", "(Ljava/lang/String;)V", false));
        }
        // Nothing is checked after the handler returns, so cancel() or setReturnValue on the
        // callback has no effect here. The Mixin library returns early from a cancellable
        // injection.
        list.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, target.name, handler.name, handler.desc, false));
        return list;
    }

    private static void box(InsnList list, Type type) {
        String owner = switch (type.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.INT -> "java/lang/Integer";
            case Type.LONG -> "java/lang/Long";
            case Type.FLOAT -> "java/lang/Float";
            case Type.DOUBLE -> "java/lang/Double";
            default -> null;
        };
        if (owner != null) {
            list.add(new MethodInsnNode(Opcodes.INVOKESTATIC, owner, "valueOf", "(" + type.getDescriptor() + ")L" + owner + ";", false));
        }
    }
}
