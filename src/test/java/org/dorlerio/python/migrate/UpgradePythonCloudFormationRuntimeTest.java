/*
 * Writes files into a temporary folder, runs the CloudFormation runtime recipe on the folder
 * through RunRecipe with target 3.12, and compares each file's text with what it is expected to
 * become. The first test checks every place in a template that a function's runtime can come from,
 * and that other YAML stays as written. The second test checks which resource types make a file
 * count as a template.
 */
package org.dorlerio.python.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.dorlerio.RunRecipe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradePythonCloudFormationRuntimeTest {

    @TempDir
    Path dir;

    /**
     * Arguments come in pairs of file name and content, so an odd count throws when it reads the
     * missing content.
     */
    private void run(String... namesAndTexts) throws Exception {
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            Files.writeString(dir.resolve(namesAndTexts[i]), namesAndTexts[i + 1]);
        }
        // RunRecipe walks the whole folder, so every file written above goes through the recipe in
        // one run, in sorted path order.
        RunRecipe.main(new String[]{UpgradePythonCloudFormationRuntime.class.getName(), "3.12", dir.toString()});
    }

    @Test
    void upgradesTemplateAndLeavesOtherYamlAlone() throws Exception {
        // This file has the same Globals runtime as the template but no Transform line and no
        // Resources, so it is expected to stay unchanged.
        String other = "Globals:\n  Function:\n    Runtime: python3.9\n";
        // The template reaches runtimes in several ways: Globals, plain and quoted values, !Ref
        // and Ref: to parameters, an alias to an anchor, and a layer's CompatibleRuntimes list.
        run("config.yml", other, "template.yaml", """
                Transform: AWS::Serverless-2016-10-31
                Globals:
                  Function:
                    Runtime: python3.9  # default
                Parameters:
                  Short:
                    Default: 'python3.8'
                    AllowedValues: [python3.8, python3.9]
                  Long:
                    Default: python3.10
                    AllowedValues:
                      - python3.10
                      - python3.11
                  Unused:
                    Default: python3.9
                Mappings:
                  Base: &rt python3.10
                  Other: &other python3.10
                Resources:
                  A:
                    Type: AWS::Serverless::Function
                    Properties: {Runtime: !Ref Short}
                  B:
                    Properties:
                      Runtime:
                        Ref: Long
                  C: {Properties: {Runtime: *rt}}
                  D: {Properties: {Runtime: "python3.11"}}
                  E: {Properties: {Runtime: python3.13}}
                  Layer:
                    Type: AWS::Lambda::LayerVersion
                    Properties:
                      CompatibleRuntimes: [python3.9, nodejs18.x, python3.10, python3.13]
                """);

        // Parameters that a function refers to get their Default and AllowedValues raised, and the
        // duplicate python3.12 entries collapse into one. Unused is never referred to and keeps
        // 3.9. The anchor &rt, used by C, is raised, while &other keeps 3.10. Quotes and the
        // trailing comment stay. python3.13 is newer and stays. In the layer list the older
        // versions become one python3.12 where the first one was, and nodejs18.x stays.
        assertEquals("""
                Transform: AWS::Serverless-2016-10-31
                Globals:
                  Function:
                    Runtime: python3.12  # default
                Parameters:
                  Short:
                    Default: 'python3.12'
                    AllowedValues: [python3.12]
                  Long:
                    Default: python3.12
                    AllowedValues:
                      - python3.12
                  Unused:
                    Default: python3.9
                Mappings:
                  Base: &rt python3.12
                  Other: &other python3.10
                Resources:
                  A:
                    Type: AWS::Serverless::Function
                    Properties: {Runtime: !Ref Short}
                  B:
                    Properties:
                      Runtime:
                        Ref: Long
                  C: {Properties: {Runtime: *rt}}
                  D: {Properties: {Runtime: "python3.12"}}
                  E: {Properties: {Runtime: python3.13}}
                  Layer:
                    Type: AWS::Lambda::LayerVersion
                    Properties:
                      CompatibleRuntimes: [python3.12, nodejs18.x, python3.13]
                """, Files.readString(dir.resolve("template.yaml")));
        // The non-template file must come back byte for byte.
        assertEquals(other, Files.readString(dir.resolve("config.yml")));
    }

    @Test
    void recognizesTemplateByResourceType() throws Exception {
        // A single resource with a plain Type; the second file differs only in the type
        // Custom::Thing.
        String plain = "Resources:\n  F:\n    Type: Thing\n    Properties: {Runtime: python3.9}\n";
        run("plain.yaml", plain, "custom.yaml", plain.replace("Thing", "Custom::Thing"));

        // A Type without :: is not expected to make the file a template, so this file stays, while
        // the Custom:: copy has python3.9 raised to python3.12.
        assertEquals(plain, Files.readString(dir.resolve("plain.yaml")));
        assertEquals(plain.replace("Thing", "Custom::Thing").replace("3.9", "3.12"),
                Files.readString(dir.resolve("custom.yaml")));
    }
}
