/*
 * Writes one Dockerfile into a temporary folder, runs the Docker image recipe on it through
 * RunRecipe with target 3.12, and compares the text that comes back.
 */
package org.dorlerio.python.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.dorlerio.RunRecipe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradePythonDockerImageTest {

    @Test
    void upgradesPythonImagesOnly(@TempDir Path dir) throws Exception {
        Path dockerfile = dir.resolve("Dockerfile");
        // The cases are a tag with a patch and a suffix, a COPY --from of a registry image, a COPY
        // --from of the build stage, a newer tag, an untagged image, a non-Python image, and a
        // registry with a port plus a digest.
        Files.writeString(dockerfile, """
                FROM python:3.9.18-slim AS build
                COPY --from=registry.example.com/approved-images/python:3.10-ubuntu22.04 /usr /usr
                COPY --from=build /app /app
                FROM python:3.13
                FROM python
                FROM node:18
                ADD --from=host:5000/python:3.8@sha256:abc /a /a
                """);

        RunRecipe.main(new String[]{UpgradePythonDockerImage.class.getName(), "3.12", dir.toString()});

        // Only Python images older than 3.12 change, keeping their suffix and digest, so
        // 3.9.18-slim becomes 3.12-slim. python:3.13, the untagged python and node:18 stay.
        assertEquals("""
                FROM python:3.12-slim AS build
                COPY --from=registry.example.com/approved-images/python:3.12-ubuntu22.04 /usr /usr
                COPY --from=build /app /app
                FROM python:3.13
                FROM python
                FROM node:18
                ADD --from=host:5000/python:3.12@sha256:abc /a /a
                """, Files.readString(dockerfile));
    }
}
