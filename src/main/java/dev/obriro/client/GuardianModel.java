/*
 * Defines and animates the guardian's block model. createBodyLayer builds the mesh: a body tree
 * holding the cephalothorax, a head with eyes and a hidden dark-eye overlay, chelicerae with
 * fangs, eight coxae and an abdomen, plus loose root-level leg segments, a knee, a silk ball and a
 * chrysalis with roots, all on one 128-pixel texture. The static block turns each leg's bearing
 * from GuardianRenderer.BEARING into the outer coxa end in blocks, using the same placement as the
 * coxa boxes. The constructor must receive a part baked from that layer, since it looks children
 * up by name. setupAnim adds idle breathing, head bob and chelicera motion, and the
 * package-private accessors hand parts to the renderer.
 */
package dev.obriro.client;

import dev.obriro.entity.CoreGuardianEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The guardian: a spider body with eight coxae on the thorax, loose leg segments, a knee joint and
 * a silk ball that the renderer poses itself, plus the chrysalis. A dark eye overlay can be
 * switched on with {@link #eyesDark(boolean)}.
 */
public final class GuardianModel extends HierarchicalModel<CoreGuardianEntity> {

	/**
	 * Key for this model's layer; the ModelPart given to the constructor is expected to be baked
	 * from createBodyLayer under this key.
	 */
	public static final ModelLayerLocation LAYER = new ModelLayerLocation(
			ResourceLocation.fromNamespaceAndPath("core_colony", "guardian"), "main");

	/**
	 * Used as both texture width and height, so every texOffs plus its box's unwrapped size has to
	 * fit inside 128 pixels.
	 */
	static final int TEXTURE_SIZE = 128;

	/**
	 * Half the 13-pixel width of the cephalothorax box, so each coxa pivot sits on the box's left
	 * or right face.
	 */
	static final float THORAX_HALF = 6.5f;
	static final float COXA_Y = -1.0f;
	static final float COXA_LENGTH = 4.0f;
	/**
	 * Z of the four coxa rows, front to back; rows are picked with leg % 4, so legs n and n+4
	 * share a row.
	 */
	static final float[] COXA_Z = {-9.5f, -6.5f, -3.5f, -0.5f};
	/** Lengths of the leg segments in model pixels. */
	static final float FEMUR_PX = 23.0f, TIBIA_PX = 17.0f, TARSUS_PX = 11.0f;

	/** Outer end of each coxa in body space, in blocks (forward and left). */
	static final double[] HIP_FORWARD = new double[8], HIP_LEFT = new double[8];

	static {
		// The coxa box runs along +Z and is yawed by π minus the bearing, which moves its far end
		// by (L·sin b, −L·cos b). With a bearing of 90° on leg 0, left = 6.5 + 4 = 10.5 px
		// (0.65625 blocks) and forward = 9.5 px (0.59375 blocks). A bearing of exactly 0 gives
		// signum 0 and puts the hip on the midline.
		for (int leg = 0; leg < 8; leg++) {
			double angle = Math.toRadians(GuardianRenderer.BEARING[leg]);
			double sign = Math.signum(angle);
			double left = sign * THORAX_HALF + COXA_LENGTH * Math.sin(angle);
			double forward = COXA_Z[leg % 4] - COXA_LENGTH * Math.cos(angle);
			// Negated because the head faces −Z in model space, and divided by 16 pixels per
			// block.
			HIP_FORWARD[leg] = -forward / 16.0;
			HIP_LEFT[leg] = left / 16.0;
		}
	}

	/**
	 * One pixel, matching −COXA_Y / 16, because model Y points down.
	 */
	static final double HIP_UP = 0.0625;

	/** Rest pitch of the head. */
	static final float HEAD_PITCH = 0.12f;
	/** Rest pitch of the chelicerae. */
	static final float CHELICERA_PITCH = -0.35f;
	/**
	 * Rest pitch of the abdomen; setupAnim adds the breathing offset to it on every frame rather
	 * than accumulating.
	 */
	static final float ABDOMEN_PITCH = 0.22f;

	/**
	 * Grows each overlay box by 0.06 px on every side, so the dark eyes enclose the normal eyes at
	 * the same spot instead of overlapping them exactly.
	 */
	static final CubeDeformation DEAD_EYE = new CubeDeformation(0.06f);

	private final ModelPart root;
	private final ModelPart body, head, abdomen, chelicerLeft, chelicerRight, chrysalis;
	private final ModelPart femur, tibia, tarsus, knee, silk, deadEyes;

	/**
	 * Child names must match those created in createBodyLayer, because getChild fails on an
	 * unknown name.
	 */
	public GuardianModel(ModelPart root) {
		this.root = root;
		this.body = root.getChild("body");
		this.head = body.getChild("head");
		this.abdomen = body.getChild("abdomen");
		this.chelicerLeft = head.getChild("chelicera_left");
		this.chelicerRight = head.getChild("chelicera_right");
		this.deadEyes = head.getChild("dead_eyes");
		// Starts hidden, so a fresh model draws the normal eyes until eyesDark(true).
		this.deadEyes.visible = false;
		this.chrysalis = root.getChild("chrysalis");
		// These parts hang from the root, not the body, so body movement does not carry them and
		// they keep whatever pose they are given.
		this.femur = root.getChild("femur");
		this.tibia = root.getChild("tibia");
		this.tarsus = root.getChild("tarsus");
		this.knee = root.getChild("knee");
		this.silk = root.getChild("silk");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		// The cephalothorax spans z −11 to 1. The head is pinned at its front face, and the
		// pedicel (z 1 to 4) bridges to the abdomen pivot at z 3.5.
		PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
				.texOffs(0, 0).addBox(-6.5f, -4.5f, -11.0f, 13.0f, 8.0f, 12.0f)      // cephalothorax
				.texOffs(110, 0).addBox(-2.0f, -2.0f, 1.0f, 4.0f, 3.0f, 3.0f),       // pedicel into the abdomen
				PartPose.ZERO);

		/* Head: a facial plate carrying two large front eyes and six small ones around them. */
		PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
				.texOffs(50, 0).addBox(-4.5f, -3.5f, -6.0f, 9.0f, 7.0f, 6.0f)         // facial plate
				.texOffs(100, 0).addBox(-2.5f, -2.5f, -7.0f, 2.0f, 2.0f, 1.0f)        // large front eyes
				.texOffs(100, 0).addBox(0.5f, -2.5f, -7.0f, 2.0f, 2.0f, 1.0f)
				.texOffs(106, 0).addBox(-4.0f, -3.4f, -6.8f, 1.0f, 1.0f, 1.0f)        // small eyes
				.texOffs(106, 0).addBox(3.0f, -3.4f, -6.8f, 1.0f, 1.0f, 1.0f)
				.texOffs(106, 0).addBox(-2.0f, -4.4f, -5.0f, 1.0f, 1.0f, 1.0f)
				.texOffs(106, 0).addBox(1.0f, -4.4f, -5.0f, 1.0f, 1.0f, 1.0f)
				.texOffs(106, 0).addBox(-5.4f, -2.5f, -4.5f, 1.0f, 1.0f, 1.0f)
				.texOffs(106, 0).addBox(4.4f, -2.5f, -4.5f, 1.0f, 1.0f, 1.0f),
				PartPose.offsetAndRotation(0.0f, -0.5f, -11.0f, HEAD_PITCH, 0.0f, 0.0f));

		/* The same eyes, slightly inflated and dark; hidden until eyesDark(true). */
		head.addOrReplaceChild("dead_eyes", CubeListBuilder.create()
				.texOffs(31, 49).addBox(-2.5f, -2.5f, -7.0f, 2.0f, 2.0f, 1.0f, DEAD_EYE)
				.texOffs(31, 49).addBox(0.5f, -2.5f, -7.0f, 2.0f, 2.0f, 1.0f, DEAD_EYE)
				.texOffs(31, 49).addBox(-4.0f, -3.4f, -6.8f, 1.0f, 1.0f, 1.0f, DEAD_EYE)
				.texOffs(31, 49).addBox(3.0f, -3.4f, -6.8f, 1.0f, 1.0f, 1.0f, DEAD_EYE)
				.texOffs(31, 49).addBox(-2.0f, -4.4f, -5.0f, 1.0f, 1.0f, 1.0f, DEAD_EYE)
				.texOffs(31, 49).addBox(1.0f, -4.4f, -5.0f, 1.0f, 1.0f, 1.0f, DEAD_EYE)
				.texOffs(31, 49).addBox(-5.4f, -2.5f, -4.5f, 1.0f, 1.0f, 1.0f, DEAD_EYE)
				.texOffs(31, 49).addBox(4.4f, -2.5f, -4.5f, 1.0f, 1.0f, 1.0f, DEAD_EYE),
				PartPose.ZERO);

		// side runs −1 then +1; the part at x = +2 is named chelicera_left, and the constructor
		// reads both names.
		for (int side = -1; side <= 1; side += 2) {
			PartDefinition chelicera = head.addOrReplaceChild(side > 0 ? "chelicera_left" : "chelicera_right",
					CubeListBuilder.create().texOffs(80, 0).addBox(-1.5f, 0.0f, -1.5f, 3.0f, 5.0f, 3.0f),
					PartPose.offsetAndRotation(side * 2.0f, 2.0f, -4.5f, CHELICERA_PITCH, 0.0f, 0.0f));
			// The fang hangs from y 4.5, near the tip of the 5-pixel chelicera, and its roll of
			// side·0.4 mirrors the pair.
			chelicera.addOrReplaceChild("fang", CubeListBuilder.create()
					.texOffs(92, 0).addBox(-1.0f, 0.0f, -1.0f, 2.0f, 3.0f, 2.0f),
					PartPose.offsetAndRotation(0.0f, 4.5f, -0.3f, 0.7f, 0.0f, side * 0.4f));
		}

		/* Eight coxae on the sides of the thorax, each yawed to 180° minus its leg's bearing. */
		for (int leg = 0; leg < 8; leg++) {
			// The same radians, side sign and yaw as in the static block, so HIP_FORWARD and
			// HIP_LEFT land on the drawn coxa ends.
			float bearing = (float) Math.toRadians(GuardianRenderer.BEARING[leg]);
			body.addOrReplaceChild("coxa_" + leg, CubeListBuilder.create()
					.texOffs(80, 8).addBox(-1.5f, -1.5f, 0.0f, 3.0f, 3.0f, (float) COXA_LENGTH),
					PartPose.offsetAndRotation(Math.signum(bearing) * THORAX_HALF, COXA_Y, COXA_Z[leg % 4],
							0.0f, (float) Math.PI - bearing, 0.0f));
		}

		// The abdomen's boxes extend backward from its pivot, so pitching it swings the whole lobe
		// about the pedicel junction.
		body.addOrReplaceChild("abdomen", CubeListBuilder.create()
				.texOffs(0, 20).addBox(-7.5f, -5.5f, 0.0f, 15.0f, 11.0f, 15.0f)       // main lobe
				.texOffs(60, 20).addBox(0.5f, -8.5f, 6.0f, 8.0f, 6.0f, 8.0f)
				.texOffs(92, 20).addBox(-10.0f, -3.0f, 3.0f, 6.0f, 5.0f, 6.0f)
				.texOffs(60, 34).addBox(-3.0f, -1.0f, 13.0f, 5.0f, 5.0f, 5.0f),
				PartPose.offsetAndRotation(0.0f, -1.0f, 3.5f, ABDOMEN_PITCH, 0.0f, 0.0f));

		/* Leg segments, knee joint and silk ball; posed by the renderer. */
		root.addOrReplaceChild("femur", CubeListBuilder.create()
				.texOffs(0, 46).addBox(-1.0f, 0.0f, -1.0f, 2.0f, FEMUR_PX, 2.0f), PartPose.ZERO);
		// Each segment runs from its pivot down +Y for its *_PX length, so its far end lies
		// exactly that many pixels along the part's own Y axis.
		root.addOrReplaceChild("tibia", CubeListBuilder.create()
				.texOffs(12, 46).addBox(-1.0f, 0.0f, -1.0f, 2.0f, TIBIA_PX, 2.0f), PartPose.ZERO);
		root.addOrReplaceChild("tarsus", CubeListBuilder.create()
				.texOffs(20, 46).addBox(-1.0f, 0.0f, -1.0f, 2.0f, TARSUS_PX, 2.0f), PartPose.ZERO);
		root.addOrReplaceChild("knee", CubeListBuilder.create()
				.texOffs(28, 46).addBox(-1.5f, -1.5f, -1.5f, 3.0f, 3.0f, 3.0f), PartPose.ZERO);
		root.addOrReplaceChild("silk", CubeListBuilder.create()
				.texOffs(44, 46).addBox(-4.0f, -4.0f, -4.0f, 8.0f, 8.0f, 8.0f), PartPose.ZERO);

		/* The chrysalis: stacked lobes with roots leaning against it and splayed on the ground. */
		PartDefinition chrysalis = root.addOrReplaceChild("chrysalis", CubeListBuilder.create()
				.texOffs(0, 72).addBox(-7.5f, -18.0f, -7.0f, 15.0f, 18.0f, 14.0f)     // barrel
				.texOffs(58, 72).addBox(-6.5f, -29.0f, -5.0f, 12.0f, 13.0f, 11.0f)    // shoulders
				.texOffs(0, 104).addBox(-3.0f, -37.0f, -4.0f, 8.0f, 8.0f, 8.0f)       // hood
				.texOffs(32, 104).addBox(4.0f, -14.0f, -6.0f, 9.0f, 10.0f, 8.0f)      // side lump
				.texOffs(66, 96).addBox(-12.0f, -24.0f, -2.0f, 7.0f, 8.0f, 7.0f),     // side lump
				PartPose.ZERO);

		// Each root is pinned at the chrysalis base (y 0) and rises 20 px, tilted by roll or pitch
		// so it leans on the barrel.
		chrysalis.addOrReplaceChild("root_front",
				CubeListBuilder.create().texOffs(104, 72).addBox(-1.5f, -20.0f, -1.5f, 3.0f, 20.0f, 3.0f),
				PartPose.offsetAndRotation(-6.0f, 0.0f, -7.6f, 0.0f, 0.0f, 0.55f));
		chrysalis.addOrReplaceChild("root_side",
				CubeListBuilder.create().texOffs(104, 72).addBox(-1.5f, -20.0f, -1.5f, 3.0f, 20.0f, 3.0f),
				PartPose.offsetAndRotation(-8.0f, 0.0f, 5.0f, 0.5f, 0.0f, 0.0f));
		chrysalis.addOrReplaceChild("root_back",
				CubeListBuilder.create().texOffs(104, 72).addBox(-1.5f, -20.0f, -1.5f, 3.0f, 20.0f, 3.0f),
				PartPose.offsetAndRotation(5.0f, 0.0f, 7.6f, 0.0f, 0.0f, -0.6f));
		chrysalis.addOrReplaceChild("root_over",
				CubeListBuilder.create().texOffs(116, 72).addBox(-1.5f, -14.0f, -1.5f, 3.0f, 14.0f, 3.0f),
				PartPose.offsetAndRotation(11.0f, -13.5f, -2.0f, 0.0f, 0.0f, -0.44f));
		// Ground roots around the base, laid nearly flat and turned outwards.
		float[] eighth = {0.5f, 2.2f, 3.6f, 5.2f};
		// Each ground root sits on an ellipse of radii 7 (x) and 6.5 (z) at angle rolled and is
		// yawed by that same angle; i = 0 gives x ≈ 3.36, z ≈ 5.70. The pitch of about −1.69 rad
		// is a bit beyond a quarter turn, laying the 9-pixel stalk almost flat.
		for (int i = 0; i < eighth.length; i++) {
			float rolled = eighth[i];
			chrysalis.addOrReplaceChild("root_ground_" + i,
					CubeListBuilder.create().texOffs(104, 96).addBox(-1.0f, -9.0f, -1.0f, 2.0f, 9.0f, 2.0f),
					PartPose.offsetAndRotation(Mth.sin(rolled) * 7.0f, -1.0f, Mth.cos(rolled) * 6.5f,
							-1.6907964f, rolled, 0.0f));
		}

		// Must use the same size the texOffs values above were laid out for.
		return LayerDefinition.create(mesh, TEXTURE_SIZE, TEXTURE_SIZE);
	}

	public ModelPart root() {
		return root;
	}

	/**
	 * Each value is computed afresh from ageInTicks rather than added to the last frame's value,
	 * so the poses never drift.
	 */
	@Override
	public void setupAnim(CoreGuardianEntity guardian, float limbSwing, float limbSwingAmount,
						  float ageInTicks, float netHeadYaw, float headPitch) {
		// The period is 2π / 0.12 ≈ 52 ticks; at the peak (breath = 1) the abdomen is 2 % wider
		// and deeper, 3.5 % taller and pitched to 0.24.
		float breath = Mth.sin(ageInTicks * 0.12f);
		abdomen.xScale = abdomen.zScale = 1.0f + 0.02f * breath;
		abdomen.yScale = 1.0f + 0.035f * breath;
		abdomen.xRot = ABDOMEN_PITCH + 0.02f * breath;

		// The head bob runs on a period of about 90 ticks (2π / 0.07), separate from the
		// breathing.
		head.xRot = HEAD_PITCH + 0.03f * Mth.sin(ageInTicks * 0.07f);
		float work = 0.08f * Mth.sin(ageInTicks * 0.33f);
		// Opposite offsets swing the two chelicerae apart and together on a period of about 19
		// ticks, up to ±0.08 rad.
		chelicerLeft.xRot = CHELICERA_PITCH + work;
		chelicerRight.xRot = CHELICERA_PITCH - work;
	}

	ModelPart body() {
		return body;
	}

	/**
	 * Visibility is a field on this model instance, so it stays as set for every later render
	 * until it is set again.
	 */
	void eyesDark(boolean dark) {
		deadEyes.visible = dark;
	}

	ModelPart chrysalis() {
		return chrysalis;
	}

	ModelPart femur() {
		return femur;
	}

	ModelPart tibia() {
		return tibia;
	}

	ModelPart tarsus() {
		return tarsus;
	}

	ModelPart knee() {
		return knee;
	}

	ModelPart silk() {
		return silk;
	}
}
