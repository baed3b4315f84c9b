package org.dorlerio.python.migrate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Option;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.yaml.YamlIsoVisitor;
import org.dorlerio.yaml.tree.Yaml;

/**
 * Update Python runtimes in CloudFormation and SAM templates to a target
 * version. Bumps {@code Runtime: python3.x} properties
 * ({@code AWS::Lambda::Function}, {@code AWS::Serverless::Function}) and the
 * SAM {@code Globals} section, plus {@code python3.x} entries in
 * {@code CompatibleRuntimes} lists of Lambda layer versions. Indirection is
 * followed: a YAML anchor aliased from a runtime value is bumped where it is
 * defined, and a parameter referenced from a runtime value has its
 * {@code Default} (and any {@code AllowedValues}) bumped. Only runtimes older
 * than the target are changed.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class UpgradePythonCloudFormationRuntime extends Recipe {

    @Option(displayName = "Python version",
            description = "The target Python version as `MAJOR.MINOR` (for example `3.12`). " +
                          "Any patch component is dropped; the minor release is the upgrade target.",
            example = "3.12")
    String version;

    String displayName = "Upgrade Python runtime in CloudFormation templates";

    String description = "Update Python Lambda runtimes in CloudFormation and SAM templates to a target version. " +
                         "Bumps `Runtime: python3.x` properties (`AWS::Lambda::Function`, `AWS::Serverless::Function`, and the " +
                         "SAM `Globals` section) and `python3.x` entries in `CompatibleRuntimes` lists of Lambda layer versions. " +
                         "Indirection is followed: a YAML anchor aliased from a runtime value is bumped where it is defined, " +
                         "and a parameter referenced from a runtime value (`!Ref` or `Ref:`) has its `Default` and any " +
                         "`AllowedValues` bumped. " +
                         "Templates are recognized by content — `AWSTemplateFormatVersion`, an `AWS::` `Transform`, " +
                         "or `Resources` with `AWS::` resource types — so any YAML template is updated regardless of its file name or location. " +
                         "Only runtimes older than the target are changed; a runtime already on a newer version is left as-is.";

    /**
     * Only whole values match, since callers use matches(), so "python3.9" gives groups 3 and 9
     * but "python3.9-arm" is not a runtime here. The parts are read as numbers, so 3.10 counts as
     * newer than 3.9.
     */
    private static final Pattern PYTHON_RUNTIME = Pattern.compile("python(\\d+)\\.(\\d+)");

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        String target = PythonVersions.normalizeTarget(version);
        return new YamlIsoVisitor<ExecutionContext>() {

            // Anchor names that are aliased as a runtime value (`Runtime: *Anchor`,
            // `CompatibleRuntimes: [*Anchor, …]`), and parameter names referenced
            // from a runtime value (`Runtime: {Ref: Param}` / `!Ref Param`).
            // Gathered in a pre-scan so they are known before the anchored or
            // parameter values are visited.
            private final Set<String> runtimeAnchors = new HashSet<>();
            private final Set<String> runtimeParameters = new HashSet<>();

            @Override
            public Yaml.Documents visitDocuments(Yaml.Documents documents, ExecutionContext ctx) {
                // Detect by content (AWSTemplateFormatVersion, an AWS:: Transform,
                // or an AWS::/Custom:: resource type), not file name, so any YAML
                // template is recognized.
                if (!isCloudFormationTemplate(documents)) {
                    return documents;
                }
                // The pre-scan must run before the main visit. Anchors are defined before their
                // aliases and Parameters usually come before Resources, so without it the anchored
                // value or the parameter Default would already be visited before anything marks it
                // as a runtime.
                collectIndirection(documents);
                return super.visitDocuments(documents, ctx);
            }

            private void collectIndirection(Yaml.Documents documents) {
                new YamlIsoVisitor<Integer>() {
                    @Override
                    public Yaml.Mapping.Entry visitMappingEntry(Yaml.Mapping.Entry entry, Integer state) {
                        String key = entry.getKey().getValue();
                        if ("Runtime".equals(key)) {
                            collectFrom(entry.getValue());
                        } else if ("CompatibleRuntimes".equals(key) && entry.getValue() instanceof Yaml.Sequence) {
                            for (Yaml.Sequence.Entry seqEntry : ((Yaml.Sequence) entry.getValue()).getEntries()) {
                                collectFrom(seqEntry.getBlock());
                            }
                        }
                        // Keep descending so that Runtime keys nested at any depth (Globals,
                        // Properties) are collected.
                        return super.visitMappingEntry(entry, state);
                    }

                    private void collectFrom(Yaml.Block value) {
                        if (value instanceof Yaml.Alias) {
                            runtimeAnchors.add(((Yaml.Alias) value).getAnchor().getKey());
                        } else if (value instanceof Yaml.Scalar) {
                            Yaml.Scalar scalar = (Yaml.Scalar) value;
                            if (scalar.getTag() != null && isRefTag(scalar.getTag().getName())) {
                                // Trimmed so that stray whitespace after `!Ref` still matches the
                                // parameter's key.
                                runtimeParameters.add(scalar.getValue().trim());
                            }
                        } else if (value instanceof Yaml.Mapping) {
                            List<Yaml.Mapping.Entry> entries = ((Yaml.Mapping) value).getEntries();
                            // The long form counts only as a single-entry mapping whose value is a
                            // scalar. A mapping with a second key, or a non-scalar Ref, is not
                            // collected.
                            if (entries.size() == 1 && "Ref".equals(entries.get(0).getKey().getValue()) &&
                                entries.get(0).getValue() instanceof Yaml.Scalar) {
                                runtimeParameters.add(((Yaml.Scalar) entries.get(0).getValue()).getValue().trim());
                            }
                        }
                    }
                }.visit(documents, 0);
            }

            @Override
            public Yaml.Scalar visitScalar(Yaml.Scalar scalar, ExecutionContext ctx) {
                // Children are visited first. Only an anchored scalar whose anchor was aliased
                // from a runtime position is bumped; other anchors are left alone even if they
                // look like a runtime.
                Yaml.Scalar s = super.visitScalar(scalar, ctx);
                // Bump an anchored runtime where it is defined; every alias to
                // the anchor picks up the change automatically.
                if (s.getAnchor() != null && runtimeAnchors.contains(s.getAnchor().getKey())) {
                    String updated = bumpRuntime(s.getValue(), target);
                    // Return the unchanged instance when nothing moved, so the tree is not
                    // reported as changed.
                    if (!updated.equals(s.getValue())) {
                        return s.withValue(updated);
                    }
                }
                return s;
            }

            @Override
            public Yaml.Mapping.Entry visitMappingEntry(Yaml.Mapping.Entry entry, ExecutionContext ctx) {
                // The super call runs first, so anchored scalars beneath this entry have already
                // been bumped.
                Yaml.Mapping.Entry e = super.visitMappingEntry(entry, ctx);
                String key = e.getKey().getValue();
                // An aliased or Ref-mapping runtime is not a Scalar and is skipped here. A `!Ref
                // Param` scalar is a Scalar, but "Param" fails the pattern, so it stays as
                // written.
                if ("Runtime".equals(key) && e.getValue() instanceof Yaml.Scalar) {
                    Yaml.Scalar scalar = (Yaml.Scalar) e.getValue();
                    String updated = bumpRuntime(scalar.getValue(), target);
                    if (!updated.equals(scalar.getValue())) {
                        return e.withValue(scalar.withValue(updated));
                    }
                } else if ("CompatibleRuntimes".equals(key) && e.getValue() instanceof Yaml.Sequence) {
                    Yaml.Sequence updated = bumpRuntimeSequence((Yaml.Sequence) e.getValue(), target);
                    // This is a reference comparison, so a rebuilt sequence is treated as a change
                    // even when its contents are equal.
                    if (updated != e.getValue()) {
                        return e.withValue(updated);
                    }
                } else if ("Default".equals(key) && e.getValue() instanceof Yaml.Scalar &&
                           isReferencedRuntimeParameterAttribute()) {
                    Yaml.Scalar scalar = (Yaml.Scalar) e.getValue();
                    String updated = bumpRuntime(scalar.getValue(), target);
                    if (!updated.equals(scalar.getValue())) {
                        return e.withValue(scalar.withValue(updated));
                    }
                } else if ("AllowedValues".equals(key) && e.getValue() instanceof Yaml.Sequence &&
                           isReferencedRuntimeParameterAttribute()) {
                    Yaml.Sequence updated = bumpRuntimeSequence((Yaml.Sequence) e.getValue(), target);
                    if (updated != e.getValue()) {
                        return e.withValue(updated);
                    }
                }
                return e;
            }

            /**
             * The current entry is an attribute of `Parameters.<X>` where `<X>`
             * is a referenced runtime parameter. That is exactly three entries
             * deep on the cursor path: the entry itself, an enclosing parameter
             * entry named `<X>`, and an enclosing `Parameters` entry.
             */
            private boolean isReferencedRuntimeParameterAttribute() {
                // The path runs nearest-first, so index 0 is this entry, index 1 its parameter and
                // index 2 the Parameters entry. A size of exactly 3 confines the match to a
                // top-level Parameters section.
                List<Yaml.Mapping.Entry> enclosing = getCursor().getPathAsStream(Yaml.Mapping.Entry.class::isInstance)
                        .map(Yaml.Mapping.Entry.class::cast)
                        .collect(Collectors.toList());
                return enclosing.size() == 3 &&
                       runtimeParameters.contains(enclosing.get(1).getKey().getValue()) &&
                       "Parameters".equals(enclosing.get(2).getKey().getValue());
            }
        };
    }

    /** Matches the short (`!Ref`) and long (`Ref:`) forms of the intrinsic. */
    private static boolean isRefTag(String tagName) {
        return "Ref".equals(tagName) || "!Ref".equals(tagName);
    }

    /**
     * For example, with target "3.12", "python3.9" becomes "python3.12", while "python3.13" and
     * "nodejs18.x" are returned unchanged.
     */
    private static String bumpRuntime(String runtime, String target) {
        Matcher m = PYTHON_RUNTIME.matcher(runtime);
        if (m.matches() && PythonVersions.isNewer(target,
                Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)))) {
            return "python" + target;
        }
        return runtime;
    }

    private static Yaml.Sequence bumpRuntimeSequence(Yaml.Sequence sequence, String target) {
        // Track bumped names so duplicates collapse together: e.g. `[python3.9, python3.10]`
        // becomes `[python3.11, python3.11]` after each entry is bumped, but only the first
        // occurrence is kept.
        Set<String> seen = new HashSet<>();
        return sequence.withEntries(ListUtils.map(sequence.getEntries(), entry -> {
            // Aliases and other non-scalar entries are kept and are not recorded in seen.
            if (!(entry.getBlock() instanceof Yaml.Scalar)) {
                return entry;
            }
            Yaml.Scalar scalar = (Yaml.Scalar) entry.getBlock();
            // Non-Python entries are kept and never deduplicated.
            if (!PYTHON_RUNTIME.matcher(scalar.getValue()).matches()) {
                return entry;
            }
            String updated = bumpRuntime(scalar.getValue(), target);
            // This also collapses entries that were already equal. With target 3.11, `[python3.12,
            // python3.9, python3.11]` becomes `[python3.12, python3.11]`.
            if (!seen.add(updated)) {
                // A null from ListUtils.map drops the entry.
                return null;
            }
            return updated.equals(scalar.getValue())
                    ? entry
                    : entry.withBlock(scalar.withValue(updated));
        }));
    }

    /**
     * Only top-level keys of mapping documents are inspected. One qualifying document makes the
     * whole file a template.
     */
    private static boolean isCloudFormationTemplate(Yaml.Documents documents) {
        for (Yaml.Document document : documents.getDocuments()) {
            if (!(document.getBlock() instanceof Yaml.Mapping)) {
                continue;
            }
            for (Yaml.Mapping.Entry entry : ((Yaml.Mapping) document.getBlock()).getEntries()) {
                switch (entry.getKey().getValue()) {
                    // Presence of this key is enough, whatever its value.
                    case "AWSTemplateFormatVersion":
                        return true;
                    case "Transform":
                        if (isAwsTransform(entry.getValue())) {
                            return true;
                        }
                        // Break out of the switch and keep scanning the other top-level keys.
                        break;
                    case "Resources":
                        if (hasAwsResource(entry.getValue())) {
                            return true;
                        }
                        break;
                }
            }
        }
        return false;
    }

    /** A SAM template declares its AWS macro transform, e.g. `Transform: AWS::Serverless-2016-10-31`. */
    private static boolean isAwsTransform(Yaml.Block value) {
        if (value instanceof Yaml.Scalar) {
            return ((Yaml.Scalar) value).getValue().startsWith("AWS::");
        }
        // The list form of Transform counts if any scalar entry is an AWS macro.
        if (value instanceof Yaml.Sequence) {
            for (Yaml.Sequence.Entry entry : ((Yaml.Sequence) value).getEntries()) {
                if (entry.getBlock() instanceof Yaml.Scalar && ((Yaml.Scalar) entry.getBlock()).getValue().startsWith("AWS::")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Any resource whose `Type` is an AWS or custom resource type (`AWS::` / `Custom::`). */
    private static boolean hasAwsResource(Yaml.Block resources) {
        // A Resources value that is not a mapping is not treated as a template.
        if (!(resources instanceof Yaml.Mapping)) {
            return false;
        }
        for (Yaml.Mapping.Entry resource : ((Yaml.Mapping) resources).getEntries()) {
            // A resource whose body is not a mapping has no Type to read and is skipped.
            if (!(resource.getValue() instanceof Yaml.Mapping)) {
                continue;
            }
            for (Yaml.Mapping.Entry attribute : ((Yaml.Mapping) resource.getValue()).getEntries()) {
                if ("Type".equals(attribute.getKey().getValue()) && attribute.getValue() instanceof Yaml.Scalar) {
                    String type = ((Yaml.Scalar) attribute.getValue()).getValue();
                    if (type.startsWith("AWS::") || type.startsWith("Custom::")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
