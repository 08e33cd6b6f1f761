Feature: Download a dataset's CEF files for a date interval as a tar

  Scenario: Download the CEF files that an interval takes
    Given I have a dataset with id "CL_SP_ASP"
    When I download a dataset with id "CL_SP_ASP" and start_date "2001-02-01T12:00:00Z" and end_date "2001-02-03T12:00:00Z"
    Then I should obtain a 200 http response code
    And I should get a tar file that contains the same files as "download/CL_SP_ASP.tar"

  Scenario: Download an unknown dataset
    Given I have a dataset with id "CL_XX_NONE"
    When I download a dataset with id "CL_XX_NONE" and start_date "2001-02-01T12:00:00Z" and end_date "2001-02-03T12:00:00Z"
    Then I should obtain a 404 http response code
