/*
 * Stand-in for FlowUpdater's VanillaVersion (FlowUpdater is served by no registry reachable here):
 * only the members that MinecraftInstallationService calls.
 */
package fr.flowarg.flowupdater.versions;

public final class VanillaVersion {
    private final String name;

    private VanillaVersion(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static final class VanillaVersionBuilder {
        private String name;

        public VanillaVersionBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public VanillaVersion build() {
            return new VanillaVersion(name);
        }
    }
}
