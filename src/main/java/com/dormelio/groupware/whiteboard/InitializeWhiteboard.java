/*
 * Fills the template registry of the given WhiteboardContext with one new instance of each drawing
 * tool, data-model type and conference message type, each built with that same context.
 * Registration runs in a fixed sequence of registerTemplate calls on
 * context.getTemplateRegistry(). After all of them, the context's data model sets up its screen
 * groups. The method is static and keeps no state of its own, so everything it produces lives in
 * the context passed in.
 */
package com.dormelio.groupware.whiteboard;

import com.dormelio.groupware.whiteboard.comm.GoToScreen;
import com.dormelio.groupware.whiteboard.conference.AcknowledgeBlock;
import com.dormelio.groupware.whiteboard.conference.AcknowledgeDeletion;
import com.dormelio.groupware.whiteboard.conference.AddObject;
import com.dormelio.groupware.whiteboard.conference.AttributeChange;
import com.dormelio.groupware.whiteboard.conference.ClientSendsScreenSynch;
import com.dormelio.groupware.whiteboard.conference.NoteScreenViewing;
import com.dormelio.groupware.whiteboard.conference.ProxyReceipt;
import com.dormelio.groupware.whiteboard.conference.ProxyTransfer;
import com.dormelio.groupware.whiteboard.conference.RecognizeClient;
import com.dormelio.groupware.whiteboard.conference.SendFollowInstructor;
import com.dormelio.groupware.whiteboard.conference.ServerSendsScreenSynch;
import com.dormelio.groupware.whiteboard.conference.TriggerTransfer;
import com.dormelio.groupware.whiteboard.conference.UpdateClientIdentification;
import com.dormelio.groupware.whiteboard.dataModel.MediaData;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;
import com.dormelio.groupware.whiteboard.tools.EllipseToolModel;
import com.dormelio.groupware.whiteboard.tools.FilledEllipseToolModel;
import com.dormelio.groupware.whiteboard.tools.FilledRectangleToolModel;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import com.dormelio.groupware.whiteboard.tools.HighlightToolModel;
import com.dormelio.groupware.whiteboard.tools.ImageToolModel;
import com.dormelio.groupware.whiteboard.tools.LineToolModel;
import com.dormelio.groupware.whiteboard.tools.PenToolModel;
import com.dormelio.groupware.whiteboard.tools.PointerToolModel;
import com.dormelio.groupware.whiteboard.tools.RectangleToolModel;
import com.dormelio.groupware.whiteboard.tools.TextEditorToolModel;
import com.dormelio.groupware.whiteboard.tools.TextToolModel;

/**
 * This registers all of the data model objects statically linked to the
 * Whiteboard
 *
 *
 */
public class InitializeWhiteboard
{

	/**
	 * Registers all of the data model objects with the registry in the context.
	 *
	 * @param context The context in use
	 */
	public static void registerIntrinsicObjects(WhiteboardContext context)
	{
		// Drawing tool models come first; every instance receives the very context whose registry
		// it is added to, so each template and the registry share one context object.
		context.getTemplateRegistry().registerTemplate(new BackgroundTool(context));
		context.getTemplateRegistry().registerTemplate(new EllipseToolModel(context));
		context.getTemplateRegistry().registerTemplate(new FilledEllipseToolModel(context));
		context.getTemplateRegistry().registerTemplate(new GroupToolModel(context));
		context.getTemplateRegistry().registerTemplate(new HighlightToolModel(context));
		context.getTemplateRegistry().registerTemplate(new ImageToolModel(context));
		context.getTemplateRegistry().registerTemplate(new LineToolModel(context));
		context.getTemplateRegistry().registerTemplate(new PenToolModel(context));
		context.getTemplateRegistry().registerTemplate(new RectangleToolModel(context));
		context.getTemplateRegistry().registerTemplate(new FilledRectangleToolModel(context));
		context.getTemplateRegistry().registerTemplate(new TextToolModel(context));
		context.getTemplateRegistry().registerTemplate(new TextEditorToolModel(context));
		// The screen, screen root and whiteboard data-model types go into the same registry as the
		// tools, not into a separate one.
		context.getTemplateRegistry().registerTemplate(new ScreenModel(context));
		context.getTemplateRegistry().registerTemplate(new ScreenRoot(context));
		context.getTemplateRegistry().registerTemplate(new WhiteboardModel(context));
		// A second, separately constructed BackgroundTool instance is registered here, in addition
		// to the one created at the start of the method.
		context.getTemplateRegistry().registerTemplate(new BackgroundTool(context));

		// Conference message types follow. GoToScreen from the comm package, MediaData from the
		// data model and PointerToolModel from the tools package are also registered in this
		// group, with PointerToolModel last.
		context.getTemplateRegistry().registerTemplate(new AddObject(context));
		context.getTemplateRegistry().registerTemplate(new AcknowledgeBlock(context));
		context.getTemplateRegistry().registerTemplate(new AcknowledgeDeletion(context));
		context.getTemplateRegistry().registerTemplate(new AttributeChange(context));
		context.getTemplateRegistry().registerTemplate(new ClientSendsScreenSynch(context));
		context.getTemplateRegistry().registerTemplate(new GoToScreen(context));
		context.getTemplateRegistry().registerTemplate(new NoteScreenViewing(context));
		context.getTemplateRegistry().registerTemplate(new ProxyTransfer(context));
		context.getTemplateRegistry().registerTemplate(new RecognizeClient(context));
		context.getTemplateRegistry().registerTemplate(new SendFollowInstructor(context));
		context.getTemplateRegistry().registerTemplate(new ServerSendsScreenSynch(context));
		context.getTemplateRegistry().registerTemplate(new UpdateClientIdentification(context));
		context.getTemplateRegistry().registerTemplate(new MediaData(context));
		context.getTemplateRegistry().registerTemplate(new ProxyReceipt(context));
		context.getTemplateRegistry().registerTemplate(new TriggerTransfer(context));
		context.getTemplateRegistry().registerTemplate(new PointerToolModel(context));
		// This call comes after every registerTemplate call above has returned, so screen-group
		// setup starts only once all the templates are in the registry. getDataModel() must return
		// a non-null model here, or this line throws a NullPointerException.
		context.getDataModel().initializeScreenGroups();
	}
}
