// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.forgespi.language;

import org.objectweb.asm.Type;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModFileScanData {
    private final Set<ModFileScanData.AnnotationData> annotations = new LinkedHashSet<>();

    /** Host-side: the launcher fills one from its ASM scan of a mod's classes. */
    public ModFileScanData() {
    }

    public Set<ModFileScanData.AnnotationData> getAnnotations() {
        return annotations;
    }

    /** Host-side: records an annotation found by the scan (memberName "" for one on the class itself). */
    public void addAnnotation(Type annotationType, Type clazz, String memberName) {
        annotations.add(new AnnotationData(annotationType, clazz, memberName));
    }

    public static class AnnotationData {
        private final Type annotationType;
        private final Type clazz;
        private final String memberName;

        AnnotationData(Type annotationType, Type clazz, String memberName) {
            this.annotationType = annotationType;
            this.clazz = clazz;
            this.memberName = memberName;
        }

        public Type annotationType() {
            return annotationType;
        }

        public Type clazz() {
            return clazz;
        }

        /** A method as name plus descriptor, e.g. "foo(I)V"; "" for the class itself. */
        public String memberName() {
            return memberName;
        }

        @Override
        public String toString() {
            return "AnnotationData[" + annotationType.getClassName() + " on " + clazz.getClassName()
                    + (memberName.isEmpty() ? "" : "#" + memberName) + "]";
        }
    }
}
