// Stands in for the host's mixin loading: the accessor mixins of the mod's mixin configs are applied to their
// host classes before those classes are first loaded (getters and setters of fields; nothing else is needed).
package launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class MixinAccessors {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static boolean applied;

    private MixinAccessors() {
    }

    /** One accessor method: its name and descriptor in the mixin, and the field it reaches. */
    private record Accessor(String method, String descriptor, String field) {
    }

    /** Reads the [[mixins]] configs of the manifest under root and applies their accessors (once per JVM). */
    static synchronized void apply(Path root) {
        if (applied) return;
        applied = true;
        ClassLoader loader = Launcher.class.getClassLoader();
        // target internal name -> (mixin internal name -> its accessors)
        Map<String, Map<String, List<Accessor>>> targets = new LinkedHashMap<>();
        for (String config : configs(root.resolve(Launcher.MOD_MANIFEST))) {
            JsonObject json = readJson(loader, config);
            String pkg = json.get("package").getAsString().replace('.', '/');
            // The "client" and "server" lists are applied here just like "mixins", whichever side
            // is running, whereas Mixin applies "client" entries only in a client environment and
            // "server" entries only on a dedicated server.
            for (String key : List.of("mixins", "client", "server")) {
                if (!json.has(key)) continue;
                for (JsonElement name : json.getAsJsonArray(key)) {
                    read(loader, pkg + "/" + name.getAsString().replace('.', '/'), targets);
                }
            }
        }
        targets.forEach((target, mixins) -> define(loader, target, mixins));
    }

    // The config = "..." values of the [[mixins]] entries.
    private static List<String> configs(Path manifest) {
        List<String> out = new ArrayList<>();
        try {
            boolean inMixins = false;
            for (String line : Files.readAllLines(manifest)) {
                String trimmed = line.trim();
                if (trimmed.startsWith("[")) inMixins = trimmed.equals("[[mixins]]");
                else if (inMixins && trimmed.startsWith("config")) {
                    out.add(trimmed.substring(trimmed.indexOf('=') + 1).trim().replace("\"", "").replace("'", ""));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("reading " + manifest, e);
        }
        return out;
    }

    private static JsonObject readJson(ClassLoader loader, String resource) {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("mixin config " + resource + " is not on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("reading " + resource, e);
        }
    }

    private static byte[] bytes(ClassLoader loader, String internalName) {
        try (InputStream in = loader.getResourceAsStream(internalName + ".class")) {
            if (in == null) throw new IllegalStateException("no class " + internalName);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException("reading " + internalName, e);
        }
    }

    // Collects the @Mixin targets and the @Accessor methods of one mixin interface.
    private static void read(ClassLoader loader, String mixin, Map<String, Map<String, List<Accessor>>> targets) {
        List<String> of = new ArrayList<>();
        List<Accessor> accessors = new ArrayList<>();
        new ClassReader(bytes(loader, mixin)).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!MIXIN.equals(descriptor)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String n, Object value) {
                                if (value instanceof Type type) of.add(type.getInternalName());
                                else if (value instanceof String text) of.add(text.replace('.', '/'));
                            }
                        };
                    }
                };
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        if (!ACCESSOR.equals(annotation)) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                // Only an @Accessor that names its field gets a body here; Mixin
                                // also accepts one with no value and takes the field name from the
                                // method name (getFoo, isFoo or setFoo giving foo), but such a
                                // method is not collected by this stub.
                                if ("value".equals(key)) accessors.add(new Accessor(name, descriptor, (String) value));
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        for (String target : of) {
            targets.computeIfAbsent(target, t -> new LinkedHashMap<>()).put(mixin, accessors);
        }
    }

    // Rewrites the target: it implements each mixin interface, and each accessor reads or writes its field.
    private static void define(ClassLoader loader, String target, Map<String, List<Accessor>> mixins) {
        ClassReader reader = new ClassReader(bytes(loader, target));
        Map<String, String> fields = new LinkedHashMap<>();
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                List<String> all = new ArrayList<>(List.of(interfaces == null ? new String[0] : interfaces));
                all.addAll(mixins.keySet());
                super.visit(version, access, name, signature, superName, all.toArray(new String[0]));
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                fields.put(name, descriptor);
                return super.visitField(access, name, descriptor, signature, value);
            }

            @Override
            public void visitEnd() {
                for (List<Accessor> accessors : mixins.values()) {
                    for (Accessor accessor : accessors) {
                        String field = fields.get(accessor.field());
                        if (field == null) throw new IllegalStateException("no field " + accessor.field() + " in " + target);
                        MethodVisitor method = cv.visitMethod(Opcodes.ACC_PUBLIC, accessor.method(), accessor.descriptor(), null, null);
                        method.visitCode();
                        // Every accessor is built as an instance method working on this with
                        // GETFIELD or PUTFIELD, so only instance fields are reached; Mixin also
                        // accepts static accessor methods for static fields, which this stub does
                        // not build.
                        method.visitVarInsn(Opcodes.ALOAD, 0);
                        if (Type.getReturnType(accessor.descriptor()) == Type.VOID_TYPE) {
                            method.visitVarInsn(Type.getType(field).getOpcode(Opcodes.ILOAD), 1);
                            method.visitFieldInsn(Opcodes.PUTFIELD, target, accessor.field(), field);
                            method.visitInsn(Opcodes.RETURN);
                        } else {
                            method.visitFieldInsn(Opcodes.GETFIELD, target, accessor.field(), field);
                            method.visitInsn(Type.getType(field).getOpcode(Opcodes.IRETURN));
                        }
                        method.visitMaxs(0, 0);
                        method.visitEnd();
                    }
                }
                super.visitEnd();
            }
        }, 0);
        try {
            // Defined beside its superclass (same package and loader), before anything loads the original.
            Class<?> anchor = Class.forName(reader.getSuperName().replace('/', '.'), false, loader);
            MethodHandles.privateLookupIn(anchor, MethodHandles.lookup()).defineClass(writer.toByteArray());
        } catch (LinkageError e) {
            // Mixin rewrites a target as it loads, so a target never keeps its original code
            // there; here all targets are rewritten up front, and one that some class already
            // loaded keeps its original code, with only this line printed.
            System.out.println("[host] mixin: " + target.replace('/', '.') + " was loaded before the mixins; "
                    + String.join(", ", mixins.keySet()) + " not applied (" + e.getMessage() + ")");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("applying mixins to " + target, e);
        }
    }
}
