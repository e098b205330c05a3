attribute vec4 position;
attribute vec4 inputTextureCoordinate;

uniform float texelWidthOffset;
uniform float texelHeightOffset;

varying vec2 sampleCoordinates[11];

void main()
{
	gl_Position = position;
	vec2 offset = vec2(texelWidthOffset, texelHeightOffset);
	for (int i = 0; i < 11; i++) {
		sampleCoordinates[i] = inputTextureCoordinate.xy + offset * float(i - 5);
	}
}
