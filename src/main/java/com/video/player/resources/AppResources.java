package com.video.player.resources;

/**
 * Holds the integer handles the app uses to look up drawables, view IDs, layouts and strings at
 * runtime. Each value must equal the ID the packaged resource table gives that resource. A wrong
 * number fails at lookup, or quietly picks up another resource, rather than failing at compile
 * time.
 */
public final class AppResources {

	/**
	 * Drawable handles. The values rise with the names but skip some numbers. Gaps are normal, so
	 * don't fill them or renumber entries to close them.
	 */
	public static final class DrawableRes {
		public static final int abc_ab_share_pack_mtrl_alpha = 2131165184;
		public static final int abc_action_bar_item_background_material = 2131165185;
		public static final int abc_btn_borderless_material = 2131165186;
		public static final int abc_btn_check_material = 2131165187;
		public static final int abc_btn_check_to_on_mtrl_000 = 2131165188;
		public static final int abc_btn_check_to_on_mtrl_015 = 2131165189;
		public static final int abc_btn_colored_material = 2131165190;
		public static final int abc_btn_default_mtrl_shape = 2131165191;
		public static final int abc_btn_radio_material = 2131165192;
		public static final int abc_btn_radio_to_on_mtrl_000 = 2131165193;
		public static final int abc_btn_radio_to_on_mtrl_015 = 2131165194;
		public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165195;
		public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165196;
		public static final int abc_cab_background_internal_bg = 2131165197;
		public static final int abc_cab_background_top_material = 2131165198;
		public static final int abc_cab_background_top_mtrl_alpha = 2131165199;
		public static final int abc_control_background_material = 2131165200;
		public static final int abc_edit_text_material = 2131165202;
		public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165206;
		public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165208;
		public static final int abc_ic_menu_cut_mtrl_alpha = 2131165209;
		public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165211;
		public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165212;
		public static final int abc_ic_menu_share_mtrl_alpha = 2131165213;
		public static final int abc_ic_star_black_16dp = 2131165215;
		public static final int abc_ic_star_black_36dp = 2131165216;
		public static final int abc_ic_star_half_black_16dp = 2131165218;
		public static final int abc_ic_star_half_black_36dp = 2131165219;
		public static final int abc_item_background_holo_dark = 2131165222;
		public static final int abc_item_background_holo_light = 2131165223;
		public static final int abc_list_divider_mtrl_alpha = 2131165225;
		public static final int abc_list_focused_holo = 2131165226;
		public static final int abc_list_longpressed_holo = 2131165227;
		public static final int abc_list_pressed_holo_dark = 2131165228;
		public static final int abc_list_pressed_holo_light = 2131165229;
		public static final int abc_list_selector_background_transition_holo_dark = 2131165230;
		public static final int abc_list_selector_background_transition_holo_light = 2131165231;
		public static final int abc_list_selector_disabled_holo_dark = 2131165232;
		public static final int abc_list_selector_disabled_holo_light = 2131165233;
		public static final int abc_list_selector_holo_dark = 2131165234;
		public static final int abc_list_selector_holo_light = 2131165235;
		public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165236;
		public static final int abc_popup_background_mtrl_mult = 2131165237;
		public static final int abc_ratingbar_indicator_material = 2131165238;
		public static final int abc_ratingbar_small_material = 2131165240;
		public static final int abc_scrubber_control_off_mtrl_alpha = 2131165241;
		public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165242;
		public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165243;
		public static final int abc_scrubber_primary_mtrl_alpha = 2131165244;
		public static final int abc_scrubber_track_mtrl_alpha = 2131165245;
		public static final int abc_seekbar_thumb_material = 2131165246;
		public static final int abc_seekbar_track_material = 2131165248;
		public static final int abc_spinner_mtrl_am_alpha = 2131165249;
		public static final int abc_spinner_textfield_background_material = 2131165250;
		public static final int abc_switch_thumb_material = 2131165251;
		public static final int abc_switch_track_mtrl_alpha = 2131165252;
		public static final int abc_tab_indicator_material = 2131165253;
		public static final int abc_tab_indicator_mtrl_alpha = 2131165254;
		public static final int abc_text_cursor_material = 2131165255;
		public static final int abc_textfield_activated_mtrl_alpha = 2131165262;
		public static final int abc_textfield_default_mtrl_alpha = 2131165263;
		public static final int abc_textfield_search_activated_mtrl_alpha = 2131165264;
		public static final int abc_textfield_search_default_mtrl_alpha = 2131165265;
		public static final int abc_textfield_search_material = 2131165266;
		public static final int ic_action_bulb = 2131165302;
		public static final int ic_action_music_2 = 2131165306;
		/**
		 * This and the other blank finals get their value in the static block, not here. That
		 * means they are not compile-time constants. Other classes read them at runtime instead of
		 * copying the number in, and they cannot be used as switch case labels or annotation
		 * values.
		 */
		public static final int ic_av_volume_off;
		public static final int ic_av_volume_up;
		public static final int ic_launcher = 2131165312;
		public static final int ic_navigation_fullscreen;
		public static final int ic_navigation_fullscreen_exit;
		public static final int notification_template_icon_bg = 2131165362;

		static {
			// Each blank final must be assigned exactly once in this block. Removing an assignment
			// is a compile error, and so is assigning one twice. These numbers fall in the same
			// sequence as the inline ones around them and must not collide with any of them.
			ic_av_volume_off = 2131165309;
			ic_av_volume_up = 2131165310;
			ic_navigation_fullscreen = 2131165313;
			ic_navigation_fullscreen_exit = 2131165314;
		}
	}

	/**
	 * View ID handles, matched against the views inflated from the layouts. Two fields sharing one
	 * number would make a lookup by ID return the wrong view.
	 */
	public static final class IdRes {
		public static final int action0 = 2131230726;
		public static final int action_bar = 2131230727;
		public static final int action_bar_activity_content = 2131230728;
		public static final int action_bar_container = 2131230729;
		public static final int action_bar_root = 2131230730;
		public static final int action_bar_spinner = 2131230731;
		public static final int action_bar_subtitle = 2131230732;
		public static final int action_bar_title = 2131230733;
		public static final int action_context_bar = 2131230735;
		public static final int action_divider = 2131230737;
		public static final int action_menu_divider = 2131230739;
		public static final int action_menu_presenter = 2131230740;
		public static final int action_mode_bar = 2131230741;
		public static final int action_mode_bar_stub = 2131230742;
		public static final int action_mode_close_button = 2131230743;
		public static final int activity_chooser_view_content = 2131230746;
		public static final int alertTitle = 2131230750;
		public static final int always = 2131230752;
		public static final int beginning = 2131230761;
		public static final int buttonPanel = 2131230771;
		public static final int cancel_action = 2131230773;
		public static final int checkbox = 2131230777;
		public static final int chronometer = 2131230778;
		public static final int collapseActionView = 2131230781;
		public static final int contentPanel = 2131230783;
		public static final int custom = 2131230785;
		public static final int customPanel = 2131230786;
		public static final int decor_content_parent = 2131230788;
		public static final int default_activity_button = 2131230789;
		public static final int disableHome = 2131230793;
		public static final int edit_query = 2131230798;
		public static final int end = 2131230800;
		public static final int end_padder = 2131230801;
		public static final int expand_activities_button = 2131230802;
		public static final int expanded_menu = 2131230803;
		public static final int home = 2131230813;
		public static final int homeAsUp = 2131230814;
		public static final int icon = 2131230816;
		public static final int ifRoom = 2131230819;
		public static final int image = 2131230820;
		public static final int info = 2131230821;
		public static final int line1 = 2131230847;
		public static final int line3 = 2131230848;
		public static final int listMode = 2131230849;
		public static final int list_item = 2131230850;
		public static final int media_actions = 2131230854;
		/**
		 * The media controller and play_video entries are blank finals assigned below. Code that
		 * needs them in a switch must use if/else comparisons instead.
		 */
		public static final int media_controller_audio;
		public static final int media_controller_bottom_area = 2131230856;
		public static final int media_controller_bottom_root;
		public static final int media_controller_fullscreen;
		public static final int media_controller_gestures_area;
		public static final int media_controller_pause;
		public static final int media_controller_progress;
		public static final int media_controller_root = 2131230862;
		public static final int media_controller_time;
		public static final int media_controller_time_area;
		public static final int media_controller_time_current;
		public static final int middle = 2131230867;
		public static final int multiply = 2131230868;
		public static final int never = 2131230869;
		public static final int none = 2131230870;
		public static final int normal = 2131230871;
		public static final int parentPanel = 2131230879;
		public static final int play_video_controller;
		public static final int play_video_texture;
		public static final int progress_circular = 2131230887;
		public static final int progress_horizontal = 2131230888;
		public static final int radio = 2131230889;
		public static final int screen = 2131230896;
		public static final int scrollIndicatorDown = 2131230897;
		public static final int scrollIndicatorUp = 2131230898;
		public static final int scrollView = 2131230899;
		public static final int search_badge = 2131230900;
		public static final int search_bar = 2131230901;
		public static final int search_button = 2131230902;
		public static final int search_close_btn = 2131230903;
		public static final int search_edit_frame = 2131230904;
		public static final int search_go_btn = 2131230905;
		public static final int search_mag_icon = 2131230906;
		public static final int search_plate = 2131230907;
		public static final int search_src_text = 2131230908;
		public static final int search_voice_btn = 2131230909;
		public static final int select_dialog_listview = 2131230910;
		public static final int shortcut = 2131230912;
		public static final int showCustom = 2131230913;
		public static final int showHome = 2131230914;
		public static final int showTitle = 2131230915;
		public static final int spacer = 2131230916;
		public static final int split_action_bar = 2131230917;
		public static final int src_atop = 2131230918;
		public static final int src_in = 2131230919;
		public static final int src_over = 2131230920;
		public static final int status_bar_latest_event_content = 2131230923;
		public static final int submit_area = 2131230926;
		public static final int tabMode = 2131230928;
		public static final int text = 2131230932;
		public static final int text2 = 2131230933;
		public static final int textSpacerNoButtons = 2131230934;
		public static final int time = 2131230937;
		public static final int title = 2131230938;
		public static final int title_template = 2131230940;
		public static final int topPanel = 2131230946;
		public static final int up = 2131230956;
		public static final int useLogo = 2131230957;
		public static final int withText = 2131230976;
		public static final int wrap_content = 2131230977;

		static {
			// These assignments run when IdRes is first initialized. Any read of these fields sees
			// the value set here, never zero.
			media_controller_audio = 2131230855;
			media_controller_bottom_root = 2131230857;
			media_controller_fullscreen = 2131230858;
			media_controller_gestures_area = 2131230859;
			media_controller_pause = 2131230860;
			media_controller_progress = 2131230861;
			media_controller_time = 2131230863;
			media_controller_time_area = 2131230864;
			media_controller_time_current = 2131230865;
			play_video_controller = 2131230885;
			play_video_texture = 2131230886;
		}
	}

	/**
	 * Layout handles, passed where a layout resource ID is expected when inflating views.
	 */
	public static final class LayoutRes {
		public static final int abc_action_bar_title_item = 2131361792;
		public static final int abc_action_bar_up_container = 2131361793;
		public static final int abc_action_menu_item_layout = 2131361794;
		public static final int abc_action_menu_layout = 2131361795;
		public static final int abc_action_mode_bar = 2131361796;
		public static final int abc_action_mode_close_item_material = 2131361797;
		public static final int abc_activity_chooser_view = 2131361798;
		public static final int abc_activity_chooser_view_list_item = 2131361799;
		public static final int abc_alert_dialog_button_bar_material = 2131361800;
		public static final int abc_alert_dialog_material = 2131361801;
		public static final int abc_dialog_title_material = 2131361804;
		public static final int abc_expanded_menu_layout = 2131361805;
		public static final int abc_list_menu_item_checkbox = 2131361806;
		public static final int abc_list_menu_item_icon = 2131361807;
		public static final int abc_list_menu_item_layout = 2131361808;
		public static final int abc_list_menu_item_radio = 2131361809;
		public static final int abc_popup_menu_item_layout = 2131361811;
		public static final int abc_screen_content_include = 2131361812;
		public static final int abc_screen_simple = 2131361813;
		public static final int abc_screen_simple_overlay_action_mode = 2131361814;
		public static final int abc_screen_toolbar = 2131361815;
		public static final int abc_search_dropdown_item_icons_2line = 2131361816;
		public static final int abc_search_view = 2131361817;
		public static final int abc_select_dialog_material = 2131361818;
		/**
		 * Assigned in the static block below, like view_media_controller. It stays a runtime-read
		 * field, not an inlined constant.
		 */
		public static final int fragment_fenster_video;
		public static final int notification_media_action = 2131361851;
		public static final int notification_media_cancel_action = 2131361852;
		public static final int notification_template_big_media = 2131361853;
		public static final int notification_template_big_media_narrow = 2131361855;
		public static final int notification_template_media = 2131361860;
		public static final int notification_template_part_chronometer = 2131361862;
		public static final int notification_template_part_time = 2131361863;
		public static final int select_dialog_item_material = 2131361866;
		public static final int select_dialog_multichoice_material = 2131361867;
		public static final int select_dialog_singlechoice_material = 2131361868;
		public static final int support_simple_spinner_dropdown_item = 2131361869;
		public static final int view_media_controller;

		static {
			// Both numbers lie inside this class's own range. They must keep matching the layouts
			// the controller and video screen inflate.
			fragment_fenster_video = 2131361837;
			view_media_controller = 2131361875;
		}
	}

	/**
	 * String handles, resolved to text for the current locale at lookup time.
	 */
	public static final class StringRes {
		public static final int abc_action_bar_home_description = 2131492864;
		public static final int abc_action_bar_up_description = 2131492865;
		public static final int abc_action_menu_overflow_description = 2131492866;
		public static final int abc_action_mode_done = 2131492867;
		public static final int abc_activity_chooser_view_see_all = 2131492868;
		public static final int abc_activitychooserview_choose_application = 2131492869;
		public static final int abc_capital_off = 2131492870;
		public static final int abc_capital_on = 2131492871;
		public static final int abc_search_hint = 2131492894;
		public static final int abc_searchview_description_clear = 2131492895;
		public static final int abc_searchview_description_query = 2131492896;
		public static final int abc_searchview_description_search = 2131492897;
		public static final int abc_searchview_description_submit = 2131492898;
		public static final int abc_searchview_description_voice = 2131492899;
		public static final int abc_shareactionprovider_share_with = 2131492900;
		public static final int abc_shareactionprovider_share_with_application = 2131492901;
		public static final int abc_toolbar_collapse_description = 2131492902;
		public static final int app_name = 2131492925;
		/**
		 * The two playback error messages are blank finals set in the static block. Callers get
		 * the number at runtime, so changing the value here takes effect without recompiling those
		 * callers.
		 */
		public static final int play_error_message;
		public static final int play_progressive_error_message;
		public static final int status_bar_notification_info_overflow = 2131493005;

		static {
			// Both values sit between app_name and status_bar_notification_info_overflow in the
			// sequence. Keep them distinct from every other string handle.
			play_error_message = 2131492990;
			play_progressive_error_message = 2131492991;
		}
	}
}
