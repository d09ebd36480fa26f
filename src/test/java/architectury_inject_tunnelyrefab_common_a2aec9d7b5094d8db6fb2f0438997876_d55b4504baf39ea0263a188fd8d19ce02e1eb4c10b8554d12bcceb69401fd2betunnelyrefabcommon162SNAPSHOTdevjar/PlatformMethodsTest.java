/*
 * Checks that PlatformMethods reports "forge" as the current target for the code these tests run
 * against.
 */
package architectury_inject_tunnelyrefab_common_a2aec9d7b5094d8db6fb2f0438997876_d55b4504baf39ea0263a188fd8d19ce02e1eb4c10b8554d12bcceb69401fd2betunnelyrefabcommon162SNAPSHOTdevjar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlatformMethodsTest {

    @Test
    void targetsForge() {
        assertEquals("forge", PlatformMethods.getCurrentTarget());
    }
}
