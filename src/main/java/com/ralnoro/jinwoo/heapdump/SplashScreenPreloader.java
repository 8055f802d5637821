/*
 * JavaFX preloader that shows an undecorated splash window while the application loads, and hides
 * it once the application is about to start. start keeps the stage in a field, fills it with the
 * scene from createScene and shows it. handleStateChangeNotification later hides that same stage,
 * so start must have run first.
 */
package com.ralnoro.jinwoo.heapdump;

import javafx.application.Preloader;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SplashScreenPreloader extends Preloader {
	/**
	 * Set by start and read by handleStateChangeNotification; it is null before start runs.
	 */
	private Stage splashScreen;

	@Override
	public void start(Stage primaryStage) throws Exception {
		splashScreen = primaryStage;
		Scene scene = createScene();
		splashScreen.setScene(scene);
		// initStyle has to come before show, because JavaFX rejects a style change on a stage that
		// is already visible.
		splashScreen.initStyle(StageStyle.UNDECORATED);		
		splashScreen.show();
	}
		
	
	public Scene createScene() {
		TextFlow textFlow = new TextFlow();
		VBox root = new VBox(10);
		root.setPadding(new Insets(20, 50, 30, 50));
		
		String cssDefault = "-fx-border-color: lightblue;\n-fx-border-insets: 5;\n-fx-border-width: 3;\n";
		root.setStyle(cssDefault);

		Scene scene = new Scene(root);
		// The logo is loaded from the classpath root, so it has to be packaged under images.
		ImageView imageview = new ImageView(new Image(SplashScreenPreloader.class.getResourceAsStream("/images/SASLogo.gif")));
		Hyperlink hyperlink = new Hyperlink("http://alexdoe.example");
		hyperlink.setOnAction(new EventHandler<ActionEvent>(){
	        @Override
	        public void handle(ActionEvent t) {
	            // The link's visible text is also the address passed to the host services, so
	            // changing the label changes where it leads.
	            getHostServices().showDocument(hyperlink.getText());
	        }
	    });
		
		Text text1 = new Text(" Example® Heap Dump Diagnostic Tool");
		Text version = new Text("Version 1.0.1");
		Text copyright = new Text("Copyright © 2017 Example Corp. 1 Sample Road, Springfield, USA.");
		Text allRightsReserved = new Text("All rights reserved.");
		Text text2 = new Text("Created by Alex Doe ");
		// The first line holds the logo followed by the title. The second flow pairs the credit
		// text with the link.
		textFlow.getChildren().addAll(imageview, text1);
		TextFlow textFlow2 = new TextFlow();
		textFlow2.getChildren().addAll(text2, hyperlink);
		
		root.getChildren().addAll(textFlow, version, textFlow2, copyright, allRightsReserved);
		
		return scene;
	}
	
	@Override
	public void handleStateChangeNotification(StateChangeNotification stateChangeNotification) {
		// BEFORE_START arrives just before the application's start method runs, so the splash
		// closes before the main window opens.
		if (stateChangeNotification.getType() == StateChangeNotification.Type.BEFORE_START) {
			splashScreen.hide();
		}
	}
}
