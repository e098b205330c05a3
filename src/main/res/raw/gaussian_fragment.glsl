precision mediump float;

uniform sampler2D inputImageTexture;
varying vec2 blurCoordinates[9];

void main()
{
	vec4 sum = texture2D(inputImageTexture, blurCoordinates[4]) * 0.18;
	sum += (texture2D(inputImageTexture, blurCoordinates[3]) + texture2D(inputImageTexture, blurCoordinates[5])) * 0.15;
	sum += (texture2D(inputImageTexture, blurCoordinates[2]) + texture2D(inputImageTexture, blurCoordinates[6])) * 0.12;
	sum += (texture2D(inputImageTexture, blurCoordinates[1]) + texture2D(inputImageTexture, blurCoordinates[7])) * 0.09;
	sum += (texture2D(inputImageTexture, blurCoordinates[0]) + texture2D(inputImageTexture, blurCoordinates[8])) * 0.05;
	gl_FragColor = sum;
}
