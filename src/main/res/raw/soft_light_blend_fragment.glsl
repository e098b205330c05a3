precision mediump float;

varying vec2 textureCoordinate;
varying vec2 textureCoordinate2;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;

void main()
{
	vec4 base = texture2D(inputImageTexture, textureCoordinate);
	vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);
	// soft light: darkens where the overlay is below mid grey, lightens where it is above
	vec3 softLight = (1.0 - 2.0 * overlay.rgb) * base.rgb * base.rgb + 2.0 * overlay.rgb * base.rgb;
	gl_FragColor = vec4(mix(base.rgb, softLight, overlay.a), base.a);
}
