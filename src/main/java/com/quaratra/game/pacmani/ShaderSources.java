/*
 * Supplies paired GLSL ES vertex and fragment shader sources, chosen by an integer program type,
 * and fills a ShaderProgram's location tables for the linked result. The two source methods are
 * meant to be called with the same type, and the program built from them is then passed to
 * bindLocations with that type again. Types 0, 2, 3 and 4 have their own sources; every other
 * value, including 1 and the ShaderProgram default of -1, falls to the default branch in all three
 * switches. The fixed slot layout that bindLocations writes into uniformLocations and
 * attribLocations is the contract that drawing code must index against.
 */
package com.quaratra.game.pacmani;

import android.opengl.GLES20;

/**
 * Interface fields are implicitly public static final, so the static methods below can return the
 * name arrays declared at the end without any instance.
 */
public interface ShaderSources {
    // Vertex shader sources per program type.
    // bindLocations(shaderType, sProgram):
    // - Looks up the uniform/attribute locations used by the program of sProgram.
    // - Uses the proper names/orders depending on program type.
    static String vertexShaderSource(int shaderType) {
        // The vertex and fragment switches share one set of case labels, so a type only works as
        // intended when both methods get the same value; declared varyings must match by name and
        // type between the two stages for the link to succeed.
        switch (shaderType) {
            // Textured, lit shading computed per vertex: a main light whose position is
            // u_LightPos.xyz and whose strength is u_LightPos.w, plus an optional second light in
            // u_luzA. Trace with dot 0.6, ambient 0.1 and distance 1: max(0.7, 0.35)=0.7, then
            // 0.7/(1+0.45)=0.483, times w=1 gives 0.483. A second light with w=0.8 at distance 2
            // adds 0.8*0.5=0.4 scaled by its facing term; if that term is 0.5, the sum is 0.683
            // before the clamp to 0..1.
            case 0: return "uniform mat4 u_MVPMatrix; // lpvvs tant representing the combined model/view/projection matrix.\n" +
                    "uniform mat4 u_MVMatrix;      // A constant representing the combined model/view matrix.\n" +
                    "uniform vec4 u_LightPos;      // The position of the light in eye space.\n" +
                    "uniform vec4 u_luzA;\n" +
                    "uniform float u_Ambiente;\n" +
                    "uniform vec4 u_Color;\n" +
                    "uniform vec4 u_Scala;\n" +
                    " \n" +
                    "attribute vec4 a_Position;    // Per-vertex position information we will pass in.\n" +
                    "attribute vec2 a_TexCoordinate;\n" +
                    "attribute vec3 a_Normal;      // Per-vertex normal information we will pass in.\n" +
                    "attribute vec4 a_Colores;\n" +
                    " \n" +
                    "varying vec4 v_Color;         // This will be passed into the fragment shader.\n" +
                    "varying vec2 v_TexCoordinate; \n" +
                    "varying float v_diffuse;\n" +
                    " \n" +
                    "// The entry point for our vertex shader.\n" +
                    "void main()\n" +
                    "{\n" +
                    "    // Transform the vertex into eye space.\n" +
                    "    vec3 modelViewVertex = vec3(u_MVMatrix * (a_Position* u_Scala));\n" +
                    " \n" +
                    "    // Transform the normal's orientation into eye space.\n" +
                    "    vec3 modelViewNormal =vec3(u_MVMatrix * vec4(a_Normal, 0.0));\n" +
                    " \n" +
                    "    // Will be used for attenuation.\n" +
                    "    vec3 ligth1_pos=vec3(u_LightPos);\n" +
                    "    float distance = length(ligth1_pos - modelViewVertex);\n" +
                    " \n" +
                    "    // Get a lighting direction vector from the light to the vertex.\n" +
                    "    vec3 lightVector = normalize(ligth1_pos - modelViewVertex);\n" +
                    " \n" +
                    "    // Calculate the dot product of the light vector and vertex normal. If the normal and light vector are\n" +
                    "    // pointing in the same direction then it will get max illumination.\n" +
                    "    float diffuse = max(dot(modelViewNormal, lightVector)+u_Ambiente, 0.35);\n" +
                    " \n" +
                    "    // Attenuate the light based on distance.\n" +
                    "    diffuse = diffuse * (1.0 / (1.0 + (0.45 * distance * distance)));\n" +
                    " \n" +
                    "    // Multiply the color by the illumination level. It will be interpolated across the triangle.\n" +
                    " diffuse = diffuse * u_LightPos.w;\n" +
                    "if(u_luzA.w>0.05)\n" +
                    "{\n" +
                    "ligth1_pos=vec3(u_luzA);\n" +
                    "distance = length(ligth1_pos - modelViewVertex);\n" +
                    "if(distance<3.5)\n" +
                    "{\n" +
                    "distance = u_luzA.w * (1.0 / (1.0 + (0.25 * distance * distance)));\n" +
                    "lightVector = normalize(ligth1_pos - modelViewVertex);\n" +
                    "float latenua=max(dot(modelViewNormal, lightVector), 0.0);latenua =latenua * distance;\n" +
                    "diffuse = diffuse + latenua;\n" +
                    "}\n" +
                    "}\n" +
                    " diffuse = clamp(diffuse, 0.0,1.0);\n" +
                    " v_diffuse = diffuse;\n" +
                    "    v_Color = u_Color;\n" +
                    " \n" +
                    "    // gl_Position is a special variable used to store the final position.\n" +
                    "    // Multiply the vertex by the matrix to get the final point in normalized screen coordinates.\n" +
                    "    gl_Position = u_MVPMatrix * (a_Position * u_Scala);\n" +
                    "    v_TexCoordinate=a_TexCoordinate;\n" +
                    "}\n";

            // Flat-colour points: the position is not multiplied by u_Scala here, and u_Scala.x is
            // reused as gl_PointSize, which only affects GL_POINTS draws. None of the lighting
            // uniforms are read, so their locations may come back as -1 after linking.
            case 2: return "uniform mat4 u_MVPMatrix;     // A constant representing the combined model/view/projection matrix.\n" +
                    "uniform mat4 u_MVMatrix;      // A constant representing the combined model/view matrix.\n" +
                    "uniform vec4 u_LightPos;      // The position of the light in eye space.\n" +
                    "uniform vec4 u_luzA;\n" +
                    "uniform float u_Ambiente;\n" +
                    "uniform vec4 u_Color;\n" +
                    "uniform vec4 u_Scala;\n" +
                    " \n" +
                    "attribute vec4 a_Position;    // Per-vertex position information we will pass in.\n" +
                    "attribute vec2 a_TexCoordinate;\n" +
                    "attribute vec3 a_Normal;      // Per-vertex normal information we will pass in.\n" +
                    "attribute vec4 a_Colores;\n" +
                    " \n" +
                    "varying vec4 v_Color;         // This will be passed into the fragment shader.\n" +
                    "varying vec2 v_TexCoordinate; \n" +
                    "varying float v_diffuse;\n" +
                    " \n" +
                    "// The entry point for our vertex shader.\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = u_MVPMatrix * (a_Position);\n" +
                    " gl_PointSize = u_Scala.x;" +
                    "    v_Color=u_Color;\n" +
                    "}\n";

            // Same lighting path as type 0, plus a highlight term v_Brillo taken from the raw
            // facing value before ambient is added. The value is (dot-0.90)/0.11, clamped to 0..1,
            // then cubed. A dot of 0.90 or less gives 0; 0.955 gives 0.5 and then 0.125; 1.0 gives
            // about 0.909 and then about 0.751. Because of the steep ramp and the cube, only
            // surfaces that face the light almost directly get a visible highlight.
            case 3: return "uniform mat4 u_MVPMatrix; // lpvbrvs representing the combined model/view/projection matrix.\n" +
                    "uniform mat4 u_MVMatrix;      // A constant representing the combined model/view matrix.\n" +
                    "uniform vec4 u_LightPos;      // The position of the light in eye space.\n" +
                    "uniform vec4 u_luzA;\n" +
                    "uniform float u_Ambiente;\n" +
                    "uniform vec4 u_Color;\n" +
                    "uniform vec4 u_Scala;\n" +
                    " \n" +
                    "attribute vec4 a_Position;    // Per-vertex position information we will pass in.\n" +
                    "attribute vec2 a_TexCoordinate;\n" +
                    "attribute vec3 a_Normal;      // Per-vertex normal information we will pass in.\n" +
                    "attribute vec4 a_Colores;\n" +
                    " \n" +
                    "varying vec4 v_Color;         // This will be passed into the fragment shader.\n" +
                    "varying vec2 v_TexCoordinate; \n" +
                    "varying float v_diffuse;\n" +
                    "varying vec4 v_Brillo;\n" +
                    " \n" +
                    "// The entry point for our vertex shader.\n" +
                    "void main()\n" +
                    "{\n" +
                    "    // Transform the vertex into eye space.\n" +
                    "    vec3 modelViewVertex = vec3(u_MVMatrix * (a_Position* u_Scala));\n" +
                    " \n" +
                    "    // Transform the normal's orientation into eye space.\n" +
                    "    vec3 modelViewNormal =vec3(u_MVMatrix * vec4(a_Normal, 0.0));\n" +
                    " \n" +
                    "    // Will be used for attenuation.\n" +
                    "    vec3 ligth1_pos=vec3(u_LightPos);\n" +
                    "    float distance = length(ligth1_pos - modelViewVertex);\n" +
                    " \n" +
                    "    // Get a lighting direction vector from the light to the vertex.\n" +
                    "    vec3 lightVector = normalize(ligth1_pos - modelViewVertex);\n" +
                    " \n" +
                    "    // Calculate the dot product of the light vector and vertex normal. If the normal and light vector are\n" +
                    "    // pointing in the same direction then it will get max illumination.\n" +
                    "    float diffuse = dot(modelViewNormal, lightVector);\n" +
                    "v_Brillo.r=(diffuse-0.90)/0.11;\n" +
                    "v_Brillo.r=clamp(v_Brillo.r,0.0,1.0);\n" +
                    "v_Brillo.r=pow(v_Brillo.r,3.0);\n" +
                    "v_Brillo.g=v_Brillo.r;\n" +
                    "v_Brillo.b=v_Brillo.r;\n" +
                    "v_Brillo.w=1.0;\n" +
                    "    diffuse = max(diffuse+u_Ambiente, 0.35);\n" +
                    "    v_Color = u_Color;\n" +
                    " \n" +
                    "    // Attenuate the light based on distance.\n" +
                    "    diffuse = diffuse * (1.0 / (1.0 + (0.45 * distance * distance)));\n" +
                    " \n" +
                    "    // Multiply the color by the illumination level. It will be interpolated across the triangle.\n" +
                    " diffuse = diffuse * u_LightPos.w;\n" +
                    "if(u_luzA.w>0.05)\n" +
                    "{\n" +
                    "ligth1_pos=vec3(u_luzA);\n" +
                    "distance = length(ligth1_pos - modelViewVertex);\n" +
                    "if(distance<3.5)\n" +
                    "{\n" +
                    "distance = u_luzA.w * (1.0 / (1.0 + (0.25 * distance * distance)));\n" +
                    "lightVector = normalize(ligth1_pos - modelViewVertex);\n" +
                    "float latenua=max(dot(modelViewNormal, lightVector), 0.0);latenua =latenua * distance;\n" +
                    "diffuse = diffuse + latenua;\n" +
                    "}\n" +
                    "}\n" +
                    " diffuse = clamp(diffuse, 0.0,1.0);\n" +
                    " v_diffuse = diffuse;\n" +
                    " \n" +
                    "    // gl_Position is a special variable used to store the final position.\n" +
                    "    // Multiply the vertex by the matrix to get the final point in normalized screen coordinates.\n" +
                    "    gl_Position = u_MVPMatrix * (a_Position * u_Scala);\n" +
                    "    v_TexCoordinate=a_TexCoordinate;\n" +
                    "}\n";
            // Unlit textured pass that only forwards texture coordinates and colour. u_pos1 and
            // u_pos2 are declared here but are read only by the matching fragment shader, where
            // they position the marker dots.
            case 4: return "precision mediump float;\n" +
                    "uniform mat4 u_MVPMatrix;     // A constant representing the combined model/view/projection matrix.\n" +
                    "uniform mat4 u_MVMatrix;      // A constant representing the combined model/view matrix.\n" +
                    "uniform vec4 u_LightPos;      // The position of the light in eye space.\n" +
                    "uniform vec4 u_luzA;\n" +
                    "uniform float u_Ambiente;\n" +
                    "uniform vec4 u_Color;\n" +
                    "uniform vec4 u_Scala;\n" +
                    "uniform vec4 u_pos1;\n" +
                    "uniform vec4 u_pos2;\n" +
                    " \n" +
                    "attribute vec4 a_Position;    // Per-vertex position information we will pass in.\n" +
                    "attribute vec2 a_TexCoordinate;\n" +
                    "attribute vec3 a_Normal;      // Per-vertex normal information we will pass in.\n" +
                    "attribute vec4 a_Colores;\n" +
                    " \n" +
                    "varying vec4 v_Color;         // This will be passed into the fragment shader.\n" +
                    "varying vec2 v_TexCoordinate; \n" +
                    "varying float v_diffuse;\n" +
                    " \n" +
                    "// The entry point for our vertex shader.\n" +
                    "void main()\n" +
                    "{\n" +
                    "    v_TexCoordinate=a_TexCoordinate;\n" +
                    "    gl_Position = u_MVPMatrix * (a_Position* u_Scala);\n" +
                    "    v_Color=u_Color;\n" +
                    "}\n";
            // Types without a case of their own, including 1 and any negative value, get this
            // unlit textured shader. Its position path matches type 4, with u_Scala scaling every
            // component of a_Position, its w included.
            default:
                return "uniform mat4 u_MVPMatrix;     // A constant representing the combined model/view/projection matrix.\n" +
                        "uniform mat4 u_MVMatrix;      // A constant representing the combined model/view matrix.\n" +
                        "uniform vec4 u_LightPos;      // The position of the light in eye space.\n" +
                        "uniform vec4 u_luzA;\n" +
                        "uniform float u_Ambiente;\n" +
                        "uniform vec4 u_Color;\n" +
                        "uniform vec4 u_Scala;\n" +
                        " \n" +
                        "attribute vec4 a_Position;    // Per-vertex position information we will pass in.\n" +
                        "attribute vec2 a_TexCoordinate;\n" +
                        "attribute vec3 a_Normal;      // Per-vertex normal information we will pass in.\n" +
                        "attribute vec4 a_Colores;\n" +
                        " \n" +
                        "varying vec4 v_Color;         // This will be passed into the fragment shader.\n" +
                        "varying vec2 v_TexCoordinate; \n" +
                        "varying float v_diffuse;\n" +
                        " \n" +
                        "// The entry point for our vertex shader.\n" +
                        "void main()\n" +
                        "{\n" +
                        "    v_TexCoordinate=a_TexCoordinate;\n" +
                        "    gl_Position = u_MVPMatrix * (a_Position* u_Scala);\n" +
                        "    v_Color=u_Color;\n" +
                        "}\n";

        }
    }

    /**
     * Looks up the location of each named attribute and uniform in the linked program
     * sProgram.program and stores it in fixed slots. Attributes go to slots 0 position, 1
     * texcoord, 2 normal and 3 colour. Uniforms go to slots 0 texture, 1 colour, 2 MV, 3 MVP, 4
     * and 5 light data and 8 scale. Slots 6 and 7 of the attribute array, slot 4 of the attribute
     * array and slots 7 and 9 of the uniform array are not written here. The program must already
     * be linked, and the GL context must be current on the calling thread.
     */
    static void bindLocations(int shaderType, ShaderProgram sProgram) {
        int programHandle = sProgram.program;
        // Cases 0, 2 and 3 and the default run identical lookups; only case 4 differs, in what it
        // stores in slots 4 and 5. A name the linker found unused or never declared, such as
        // u_Texture in the type 2 program, yields -1 from GLES20; a glUniform call given -1 is
        // ignored.
        switch (shaderType) {
            case 0:
                // Normals and colours are looked up for every type even though several shaders
                // never read them; inactive attributes come back as -1, which drawing code has to
                // skip rather than enable.
                sProgram.attribLocations[0] = GLES20.glGetAttribLocation(programHandle, "a_Position");
                sProgram.attribLocations[1] = GLES20.glGetAttribLocation(programHandle, "a_TexCoordinate");
                sProgram.attribLocations[2] = GLES20.glGetAttribLocation(programHandle, "a_Normal");
                sProgram.attribLocations[3] = GLES20.glGetAttribLocation(programHandle, "a_Colores");

                // The uniform slot order does not follow the order of the lookups, so code that
                // sets uniforms must use these indices and not the declaration order in the GLSL.
                sProgram.uniformLocations[3] = GLES20.glGetUniformLocation(programHandle, "u_MVPMatrix");
                sProgram.uniformLocations[2] = GLES20.glGetUniformLocation(programHandle, "u_MVMatrix");
                sProgram.uniformLocations[0] = GLES20.glGetUniformLocation(programHandle, "u_Texture");
                // Slot 4 holds the main light position and strength, and slot 5 holds the second
                // light, whose w must exceed 0.05 before the shader uses it.
                sProgram.uniformLocations[4] = GLES20.glGetUniformLocation(programHandle, "u_LightPos");
                sProgram.uniformLocations[5] = GLES20.glGetUniformLocation(programHandle, "u_luzA");
                sProgram.uniformLocations[6] = GLES20.glGetUniformLocation(programHandle, "u_Ambiente");
                sProgram.uniformLocations[1] = GLES20.glGetUniformLocation(programHandle, "u_Color");
                sProgram.uniformLocations[8] = GLES20.glGetUniformLocation(programHandle, "u_Scala");
                break;
            // Type 2 reads only u_MVPMatrix, u_Color and u_Scala, so the other slots filled here
            // are normally -1 for this program.
            case 2:
                sProgram.attribLocations[0] = GLES20.glGetAttribLocation(programHandle, "a_Position");
                sProgram.attribLocations[1] = GLES20.glGetAttribLocation(programHandle, "a_TexCoordinate");
                sProgram.attribLocations[2] = GLES20.glGetAttribLocation(programHandle, "a_Normal");
                sProgram.attribLocations[3] = GLES20.glGetAttribLocation(programHandle, "a_Colores");

                sProgram.uniformLocations[3] = GLES20.glGetUniformLocation(programHandle, "u_MVPMatrix");
                sProgram.uniformLocations[2] = GLES20.glGetUniformLocation(programHandle, "u_MVMatrix");
                sProgram.uniformLocations[0] = GLES20.glGetUniformLocation(programHandle, "u_Texture");
                sProgram.uniformLocations[4] = GLES20.glGetUniformLocation(programHandle, "u_LightPos");
                sProgram.uniformLocations[5] = GLES20.glGetUniformLocation(programHandle, "u_luzA");
                sProgram.uniformLocations[6] = GLES20.glGetUniformLocation(programHandle, "u_Ambiente");
                sProgram.uniformLocations[1] = GLES20.glGetUniformLocation(programHandle, "u_Color");
                sProgram.uniformLocations[8] = GLES20.glGetUniformLocation(programHandle, "u_Scala");

                break;
            // Type 3 declares the same uniforms and attributes as type 0; v_Brillo is a varying,
            // so it needs no location.
            case 3:
                sProgram.attribLocations[0] = GLES20.glGetAttribLocation(programHandle, "a_Position");
                sProgram.attribLocations[1] = GLES20.glGetAttribLocation(programHandle, "a_TexCoordinate");
                sProgram.attribLocations[2] = GLES20.glGetAttribLocation(programHandle, "a_Normal");
                sProgram.attribLocations[3] = GLES20.glGetAttribLocation(programHandle, "a_Colores");

                sProgram.uniformLocations[3] = GLES20.glGetUniformLocation(programHandle, "u_MVPMatrix");
                sProgram.uniformLocations[2] = GLES20.glGetUniformLocation(programHandle, "u_MVMatrix");
                sProgram.uniformLocations[0] = GLES20.glGetUniformLocation(programHandle, "u_Texture");
                sProgram.uniformLocations[4] = GLES20.glGetUniformLocation(programHandle, "u_LightPos");
                sProgram.uniformLocations[5] = GLES20.glGetUniformLocation(programHandle, "u_luzA");
                sProgram.uniformLocations[6] = GLES20.glGetUniformLocation(programHandle, "u_Ambiente");
                sProgram.uniformLocations[1] = GLES20.glGetUniformLocation(programHandle, "u_Color");
                sProgram.uniformLocations[8] = GLES20.glGetUniformLocation(programHandle, "u_Scala");
                break;

            // For type 4, slots 4 and 5 are reused for the marker positions u_pos1 and u_pos2
            // instead of the light uniforms, so a caller that writes light data into those slots
            // for this type would move the markers instead.
            case 4:
                sProgram.attribLocations[0] = GLES20.glGetAttribLocation(programHandle, "a_Position");
                sProgram.attribLocations[1] = GLES20.glGetAttribLocation(programHandle, "a_TexCoordinate");
                sProgram.attribLocations[2] = GLES20.glGetAttribLocation(programHandle, "a_Normal");
                sProgram.attribLocations[3] = GLES20.glGetAttribLocation(programHandle, "a_Colores");

                sProgram.uniformLocations[3] = GLES20.glGetUniformLocation(programHandle, "u_MVPMatrix");
                sProgram.uniformLocations[2] = GLES20.glGetUniformLocation(programHandle, "u_MVMatrix");
                sProgram.uniformLocations[0] = GLES20.glGetUniformLocation(programHandle, "u_Texture");
                // Each of these vec4 values packs two marker centres in texture space, xy and zw,
                // which the type 4 fragment shader tests in turn.
                sProgram.uniformLocations[4] = GLES20.glGetUniformLocation(programHandle, "u_pos1");
                sProgram.uniformLocations[5] = GLES20.glGetUniformLocation(programHandle, "u_pos2");
                sProgram.uniformLocations[6] = GLES20.glGetUniformLocation(programHandle, "u_Ambiente");
                sProgram.uniformLocations[1] = GLES20.glGetUniformLocation(programHandle, "u_Color");
                sProgram.uniformLocations[8] = GLES20.glGetUniformLocation(programHandle, "u_Scala");
                break;

            // Any unlisted type, such as 1, is bound with the same names as cases 0, 2 and 3,
            // which matches the default sources returned by the two source methods.
            default:
                sProgram.attribLocations[0] = GLES20.glGetAttribLocation(programHandle, "a_Position");
                sProgram.attribLocations[1] = GLES20.glGetAttribLocation(programHandle, "a_TexCoordinate");
                sProgram.attribLocations[2] = GLES20.glGetAttribLocation(programHandle, "a_Normal");
                sProgram.attribLocations[3] = GLES20.glGetAttribLocation(programHandle, "a_Colores");

                sProgram.uniformLocations[3] = GLES20.glGetUniformLocation(programHandle, "u_MVPMatrix");
                sProgram.uniformLocations[2] = GLES20.glGetUniformLocation(programHandle, "u_MVMatrix");
                sProgram.uniformLocations[0] = GLES20.glGetUniformLocation(programHandle, "u_Texture");
                sProgram.uniformLocations[4] = GLES20.glGetUniformLocation(programHandle, "u_LightPos");
                sProgram.uniformLocations[5] = GLES20.glGetUniformLocation(programHandle, "u_luzA");
                sProgram.uniformLocations[6] = GLES20.glGetUniformLocation(programHandle, "u_Ambiente");
                sProgram.uniformLocations[1] = GLES20.glGetUniformLocation(programHandle, "u_Color");
                sProgram.uniformLocations[8] = GLES20.glGetUniformLocation(programHandle, "u_Scala");
        }

    }

    // Fragment shader sources per program type.
    static String fragmentShaderSource(int shaderType) {
        // Each case must declare the varyings its vertex partner writes, with the same names and
        // types, or linking fails.
        switch (shaderType) {
            // Texels with alpha below 0.2 are discarded before tinting, so cut-out areas leave no
            // depth or colour. The colour is then multiplied by v_Color, and the RGB is scaled by
            // v_diffuse while the tinted alpha is saved and put back. For example, tinted alpha
            // 0.8 with diffuse 0.5 halves the RGB and keeps alpha at 0.8, so lighting never
            // changes transparency.
            case 0: return "precision mediump float;//lpvfs default precision to medium. We don't need as high of a\n" +
                    "uniform sampler2D u_Texture;\n" +
                    "                               // precision in the fragment shader.\n" +
                    "varying vec4 v_Color;          // This is the color from the vertex shader interpolated across the\n" +
                    "                               // triangle per fragment.\n" +
                    "varying float v_diffuse;\n" +
                    "vec4  colorin;\n" +
                    "float alpha;\n" +
                    " \n" +
                    "varying vec2 v_TexCoordinate;\n" +
                    "// The entry point for our fragment shader.\n" +
                    "void main()\n" +
                    "{\n" +
                    "colorin=texture2D(u_Texture, v_TexCoordinate);\n" +
                    "if(colorin.w<0.2) discard;\n" +
                    "colorin = colorin * v_Color;\n" +
                    "alpha=colorin.w;\n" +
                    " colorin =colorin * v_diffuse;\n" +
                    " colorin.w=alpha;\n" +
                    "    gl_FragColor = colorin;    // Pass the color directly through the pipeline.\n" +
                    "}\n";

            // Writes the interpolated u_Color unchanged; no texture or lighting is applied, which
            // fits the point-sprite vertex shader of type 2.
            case 2: return "precision mediump float;       // Set the default precision to medium. We don't need as high of a\n" +
                    "uniform sampler2D u_Texture;\n" +
                    "                               // precision in the fragment shader.\n" +
                    "varying vec4 v_Color;          // This is the color from the vertex shader interpolated across the\n" +
                    "                               // triangle per fragment.\n" +
                    "varying float v_diffuse;\n" +
                    "vec4  colorin;\n" +
                    "float alpha;\n" +
                    " \n" +
                    "varying vec2 v_TexCoordinate;\n" +
                    "// The entry point for our fragment shader.\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_FragColor = v_Color;    // Pass the color directly through the pipeline.\n" +
                    "}\n";

            // Same as type 0, except that each RGB channel is pushed toward 1.0 by v_Brillo before
            // lighting, as c + (1-c)*b. For example, r=0.4 with b=0.5 gives 0.7. The diffuse
            // scaling afterwards still darkens the highlight, and alpha is restored as in type 0.
            case 3: return "precision mediump float;//lpvBrfs default precision to medium. We don't need as high of a\n" +
                    "uniform sampler2D u_Texture;\n" +
                    "                               // precision in the fragment shader.\n" +
                    "varying vec4 v_Color;          // This is the color from the vertex shader interpolated across the\n" +
                    "                               // triangle per fragment.\n" +
                    "varying float v_diffuse;\n" +
                    "varying vec4 v_Brillo;\n" +
                    "vec4  colorin;\n" +
                    "float alpha;\n" +
                    " \n" +
                    "varying vec2 v_TexCoordinate;\n" +
                    "// The entry point for our fragment shader.\n" +
                    "void main()\n" +
                    "{\n" +
                    "colorin=texture2D(u_Texture, v_TexCoordinate);\n" +
                    "if(colorin.w<0.2) discard;\n" +
                    "colorin = colorin * v_Color;\n" +
                    "alpha=colorin.w;\n" +
                    "colorin.r=colorin.r+((1.0-colorin.r)*v_Brillo.r);\n" +
                    "colorin.g=colorin.g+((1.0-colorin.g)*v_Brillo.g);\n" +
                    "colorin.b=colorin.b+((1.0-colorin.b)*v_Brillo.b);\n" +
                    " colorin =colorin * v_diffuse;\n" +
                    " colorin.w=alpha;\n" +
                    "    gl_FragColor = colorin;    // Pass the color directly through the pipeline.\n" +
                    "}\n";

            // Draws up to four solid dots over a texture. Each fragment's texture coordinate is
            // tested against u_pos1.xy (red), u_pos1.zw (green), u_pos2.xy (blue) and u_pos2.zw (r
            // 1.0, g 0.8, b 0.1), in that order, with a radius of 0.007 in texture units. The
            // first centre within range wins, so overlapping dots show the earlier colour. Dots
            // have alpha 1.0 and so pass the final discard test, which only drops texels with
            // alpha below 0.2. v_Color is not applied.
            case 4: return "precision mediump float;       // Set the default precision to medium. We don't need as high of a\n" +
                    "uniform vec4 u_pos1;\n" +
                    "uniform vec4 u_pos2;\n" +
                    "uniform sampler2D u_Texture;\n" +
                    "                               // precision in the fragment shader.\n" +
                    "varying vec4 v_Color;          // This is the color from the vertex shader interpolated across the\n" +
                    "                               // triangle per fragment.\n" +
                    "varying float v_diffuse;\n" +
                    "vec2 pos;\n" +
                    "float dst;\n" +
                    "vec4  colorin;\n" +
                    "float alpha;\n" +
                    " \n" +
                    "varying vec2 v_TexCoordinate;\n" +
                    "// The entry point for our fragment shader.\n" +
                    "void main()\n" +
                    "{\n" +
                    "pos.x=u_pos1.x;\n" +
                    "pos.y=u_pos1.y;\n" +
                    "dst=distance(pos, v_TexCoordinate);\n" +
                    "if(dst<0.007)\n" +
                    "{\n" +
                    "colorin.r=1.0;\n" +
                    "colorin.g=0.0;\n" +
                    "colorin.b=0.0;\n" +
                    "colorin.a=1.0;\n" +
                    "}else{\n" +
                    "pos.x=u_pos1.z;\n" +
                    "pos.y=u_pos1.w;\n" +
                    "dst=distance(pos, v_TexCoordinate);\n" +
                    "if(dst<0.007)\n" +
                    "{\n" +
                    "colorin.r=0.0;\n" +
                    "colorin.g=1.0;\n" +
                    "colorin.b=0.0;\n" +
                    "colorin.a=1.0;\n" +
                    "}else{\n" +
                    "pos.x=u_pos2.x;\n" +
                    "pos.y=u_pos2.y;\n" +
                    "dst=distance(pos, v_TexCoordinate);\n" +
                    "if(dst<0.007)\n" +
                    "{\n" +
                    "colorin.r=0.0;\n" +
                    "colorin.g=0.0;\n" +
                    "colorin.b=1.0;\n" +
                    "colorin.a=1.0;\n" +
                    "}else{\n" +
                    "pos.x=u_pos2.z;\n" +
                    "pos.y=u_pos2.w;\n" +
                    "dst=distance(pos, v_TexCoordinate);\n" +
                    "if(dst<0.007)\n" +
                    "{\n" +
                    "colorin.r=1.0;\n" +
                    "colorin.g=0.8;\n" +
                    "colorin.b=0.1;\n" +
                    "colorin.a=1.0;\n" +
                    "}else{\n" +
                    "colorin=texture2D(u_Texture, v_TexCoordinate);\n" +
                    "}\n" +
                    "}\n" +
                    "}\n" +
                    "}\n" +
                    "if(colorin.w<0.2) discard;\n" +
                    "    gl_FragColor = colorin;    // Pass the color directly through the pipeline.\n" +
                    "}\n";

            // The fallback type samples the texture, drops texels with alpha under 0.2 and tints
            // by v_Color, with no lighting applied.
            default:
                return "precision mediump float;       // Set the default precision to medium. We don't need as high of a\n" +
                        "uniform sampler2D u_Texture;\n" +
                        "                               // precision in the fragment shader.\n" +
                        "varying vec4 v_Color;          // This is the color from the vertex shader interpolated across the\n" +
                        "                               // triangle per fragment.\n" +
                        "varying float v_diffuse;\n" +
                        "vec4  colorin;\n" +
                        "float alpha;\n" +
                        " \n" +
                        "varying vec2 v_TexCoordinate;\n" +
                        "// The entry point for our fragment shader.\n" +
                        "void main()\n" +
                        "{\n" +
                        "colorin=texture2D(u_Texture, v_TexCoordinate);\n" +
                        "if(colorin.w<0.2) discard;\n" +
                        "colorin=colorin* v_Color;" +
                        "    gl_FragColor = colorin;    // Pass the color directly through the pipeline.\n" +
                        "}\n";
        }
    }

    // Attribute names/orders per program type.
    static String[] attribNamesFor(int shaderType) {
        // Maps a type to its list of attribute names, ordered to match attribLocations slots 0 to
        // 3. Unlisted types get the default list, the same as in the other switches. The returned
        // array is the shared interface constant itself, so a caller that changes its elements
        // changes them for every later caller.
        switch (shaderType) {
            case 0: return attribNamesBase;
            case 2: return attribNamesPos2;
            case 3: return attribNamesAlt;
            case 4: return attribNamesPos1;
            default: return attribNamesDefault;
        }
    }

    // Attribute name arrays (positions, texcoords, normals, colors).
    String[] attribNamesPos1 = new String[]{
            "a_Position",
            "a_TexCoordinate",
            "a_Normal",
            "a_Colores"
    };

    /**
     * All five arrays hold the same four names in the same order, so every type currently resolves
     * to identical attribute naming; keep any new entry aligned with the slot order used in
     * bindLocations.
     */
    String[] attribNamesDefault = new String[]{
            "a_Position",
            "a_TexCoordinate",
            "a_Normal",
            "a_Colores"
    };

    /**
     * Returned for type 2, whose shaders read only a_Position; the other three names still occupy
     * their slots so that the indices stay the same across types.
     */
    String[] attribNamesPos2 = new String[]{
            "a_Position",
            "a_TexCoordinate",
            "a_Normal",
            "a_Colores"
    };

    /**
     * Returned for type 0, the lit textured program, which reads position, texture coordinates and
     * normals.
     */
    String[] attribNamesBase = new String[]{
            "a_Position",
            "a_TexCoordinate",
            "a_Normal",
            "a_Colores"
    };

    /**
     * Returned for type 3, the lit program with a highlight term, which reads the same attributes
     * as type 0.
     */
    String[] attribNamesAlt = new String[]{
            "a_Position",
            "a_TexCoordinate",
            "a_Normal",
            "a_Colores"
    };
}
