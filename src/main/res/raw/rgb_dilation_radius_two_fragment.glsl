precision mediump float;

uniform sampler2D inputImageTexture;
varying vec2 sampleCoordinates[5];

void main()
{
	vec4 value = vec4(0.0);
	for (int i = 0; i < 5; i++) {
		value = max(value, texture2D(inputImageTexture, sampleCoordinates[i]));
	}
	gl_FragColor = value;
}
