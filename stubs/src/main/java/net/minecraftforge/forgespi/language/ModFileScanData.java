// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.forgespi.language;

import org.objectweb.asm.Type;
import java.util.Set;

public class ModFileScanData {
    protected ModFileScanData() {
    }

    public Set<ModFileScanData.AnnotationData> getAnnotations() {
        return null;
    }

    public static class AnnotationData {
        protected AnnotationData() {
        }

        public Type annotationType() {
            return null;
        }

        public Type clazz() {
            return null;
        }

        public String memberName() {
            return null;
        }
    }
}
