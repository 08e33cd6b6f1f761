Feature: Retrieve dataset metadata as JSON

  Background:
    Given I have a dataset with id "CL_SP_ASP" in the archive

  Scenario: Metadata of a dataset by its id
    When I retrieve metadata for a dataset with id "CL_SP_ASP"
    Then I should get a 200 http response code
    And I should get a json response which matches "metadata/CL_SP_ASP.json"

  Scenario: Metadata of the datasets that a free query matches
    When I retrieve metadata for query and resource type "DATASET.EXPERIMENT=FGM&RESOURCE_CLASS=DATASET&SELECTED_FIELDS=DATASET.DATASET_ID,DATASET.TITLE&RETURN_TYPE=JSON"
    Then I should get a 200 http response code
    And I should get a json response which matches "metadata/experiment-FGM.json"

  Scenario Outline: Metadata by resource class
    When I retrieve metadata using resource class "<class>"
    Then I should get a <status> http response code
    And I should get a json response which matches "<fixture>"

    Examples:
      | class      | status | fixture                     |
      | DATASET    | 200    | metadata/CL_SP_ASP.json     |
      | INSTRUMENT | 400    | metadata/unknown-class.json |
