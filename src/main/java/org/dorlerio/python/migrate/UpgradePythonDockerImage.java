/*
 * Bumps the Python version in the tags of Dockerfile image references. The image-reference matcher
 * supplies each reference to a single callback. That callback skips any reference that is not a
 * tagged Python image. It passes the tag and the normalized target to PythonVersions.bumpFirst and
 * rewrites the tag only when the result differs.
 */
package org.dorlerio.python.migrate;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Option;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.docker.trait.DockerImageReference;

/**
 * Update the Python version of Python images in Dockerfiles to a target
 * version. Covers `FROM python:&lt;version&gt;` base images and
 * `COPY --from=&lt;python image&gt;` / `ADD --from=&lt;python image&gt;` stage
 * references (for example
 * `COPY --from=registry.example.com/approved-images/python:3.10-ubuntu22.04 /usr /usr`).
 * Tag suffixes such as `-slim` are preserved; only an image older than the
 * target is changed.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class UpgradePythonDockerImage extends Recipe {

    @Option(displayName = "Python version",
            description = "The target Python version as `MAJOR.MINOR` (for example `3.12`). " +
                          "Any patch component is dropped; the minor release is the upgrade target.",
            example = "3.12")
    String version;

    String displayName = "Upgrade Python Docker base image";

    String description = "Update the Python version of Python images in Dockerfiles to a target version: " +
                         "`FROM python:<version>` base images and `COPY --from=<python image>` / " +
                         "`ADD --from=<python image>` stage references (e.g. " +
                         "`COPY --from=registry.example.com/approved-images/python:3.10-ubuntu22.04 /usr /usr`). " +
                         "Tag suffixes such as `-slim` are preserved, any patch component is dropped, and an image " +
                         "already on a newer version is left as-is. `--from` references to named build stages are " +
                         "not image references and are left untouched.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Normalized once when the visitor is built, so every reference is compared against the
        // same target string.
        String target = PythonVersions.normalizeTarget(version);

        return new DockerImageReference.Matcher().asVisitor((DockerImageReference image, ExecutionContext ctx) -> {
            Optional<String> imageName = image.getImageName();
            Optional<String> tag = image.getTag();
            // Without both a name and a tag there is nothing to check or bump, so these
            // references, like non-Python images, come back as their original tree.
            if (!imageName.isPresent() || !tag.isPresent() || !isPythonImage(imageName.get())) {
                return image.getTree();
            }
            String updated = PythonVersions.bumpFirst(tag.get(), target);
            // Returning the original tree when the string is unchanged avoids creating a new node
            // for images already at or past the target.
            return updated.equals(tag.get()) ? image.getTree() : image.withTag(updated);
        });
    }

    private static boolean isPythonImage(String name) {
        // Accepts the bare name and any registry or namespace path ending in /python, such as
        // registry.example.com/approved-images/python; a name like mypython fails because the
        // slash is required.
        return "python".equals(name) || name.endsWith("/python");
    }
}
