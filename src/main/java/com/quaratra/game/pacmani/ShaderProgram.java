package com.quaratra.game.pacmani;

public class ShaderProgram {
    // Índices usados para uniforms/atributos dentro de cada programa de shader.
    public int[] uniformLocations = new int[10];
    public int[] attribLocations = new int[5];
    public int type = -1;
    public int program = 0;
    /**
     * p must be a linked program handle; bindLocations looks up locations in it.
     */
    public ShaderProgram( int t, int p)
    {
        type=t;
        program=p;
    }
}
